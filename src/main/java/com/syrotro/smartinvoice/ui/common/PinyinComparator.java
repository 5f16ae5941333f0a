package com.syrotro.smartinvoice.ui.common;

import java.util.Comparator;

/**
 * 按首字母排列模板，"#"排在最后，同一字母内按全拼排列
 */
public class PinyinComparator implements Comparator<SortModel> {

	@Override
	public int compare(SortModel o1, SortModel o2) {
		boolean other1 = "#".equals(o1.sortLetters);
		boolean other2 = "#".equals(o2.sortLetters);
		if (other1 != other2) {
			return other1 ? 1 : -1;
		}
		int ret = o1.sortLetters.compareTo(o2.sortLetters);
		if (ret == 0) {
			ret = o1.sortToken.wholeSpell.compareTo(o2.sortToken.wholeSpell);
		}
		return ret;
	}
}
