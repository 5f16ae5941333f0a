/*
 * Looks up every view with findViewById by the annotation's resource id, so it must run after the
 * activity's content view is set. Fields are bound before the click handlers are attached.
 */
package com.syrotro.xutils;

import android.app.Activity;
import android.view.View;

import com.syrotro.xutils.view.annotation.ViewInject;
import com.syrotro.xutils.view.annotation.event.OnClick;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Binds an Activity's @ViewInject fields to its views and its @OnClick methods to their views'
 * clicks.
 */
public class ViewUtils {

	public static void inject(final Activity activity) {
		Class<?> type = activity.getClass();
		try {
			// Only the activity's own class is scanned, not its superclasses; an id with no view
			// sets the field to null.
			for (Field field : type.getDeclaredFields()) {
				ViewInject viewInject = field.getAnnotation(ViewInject.class);
				if (viewInject != null) {
					field.setAccessible(true);
					field.set(activity, activity.findViewById(viewInject.value()));
				}
			}
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
		for (final Method method : type.getDeclaredMethods()) {
			OnClick onClick = method.getAnnotation(OnClick.class);
			// A method is skipped when it has no @OnClick or its view is not found.
			View view = onClick == null ? null : activity.findViewById(onClick.value());
			if (view == null) {
				continue;
			}
			method.setAccessible(true);
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						// The clicked view is passed as the only argument, so the method must take
						// exactly one parameter that a View fits.
						method.invoke(activity, v);
					} catch (InvocationTargetException e) {
						// A RuntimeException thrown by the handler is rethrown unwrapped.
						Throwable cause = e.getCause();
						throw cause instanceof RuntimeException ? (RuntimeException) cause : new RuntimeException(cause);
					} catch (IllegalAccessException e) {
						throw new RuntimeException(e);
					}
				}
			});
		}
	}
}
