package com.talvedex.library;

public final class R {
	public static final class string {
		public static final int app_name = 0x7f090001;
	}
	public static final class id {
		public static final int button1 = 0x7f0c0000;
		public static final int button2 = 0x7f0c0001;
		public static final int button3 = 0x7f0c0002;
		public static final int button4 = 0x7f0c0003;
	}
	public static final class layout {
		public static final int activity_main = 0x7f040000;
	}
}
