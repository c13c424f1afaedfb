/*
 * Exposes one permission name as a nested string constant.
 */
package jp.co.bririnix.eko_tw;

public final class Manifest {
	public static final class permission {
		/**
		 * As a compile-time constant, this value is inlined wherever it is referenced.
		 */
		public static final String C2D_MESSAGE = "jp.co.bririnix.eko_cb.permission.C2D_MESSAGE";
	}
}
