package com.mivabex.traffic.racing.resources;

public final class R {
	private R() {}

	public static final class drawable {
		public static final int featured01 = 2131099751;
		public static final int featured02 = 2131099752;
		public static final int featured03 = 2131099753;
		public static final int ic_large1 = 2131099756;
		public static final int ic_large2 = 2131099757;
		public static final int ic_notification = 2131099759;

		private drawable() {}
	}
}
