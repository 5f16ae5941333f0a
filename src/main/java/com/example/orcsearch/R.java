package com.example.orcsearch;

public final class R {
    public static final class drawable {
        public static final int ic_launcher = 2130837653;
        public static final int number = 2130837739;
    }
}
