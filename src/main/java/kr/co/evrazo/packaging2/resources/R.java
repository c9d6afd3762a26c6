package kr.co.evrazo.packaging2.resources;

public final class R {
	private R() {
	}

	public static final class drawable {
		public static final int icon = 2131099816;

		private drawable() {
		}
	}

	public static final class string {
		public static final int app_name = 2131427381;

		private string() {
		}
	}

	public static final class xml {
		public static final int filepaths = 2131623936;

		private xml() {
		}
	}
}
