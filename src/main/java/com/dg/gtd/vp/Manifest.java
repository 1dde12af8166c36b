package com.dg.gtd.vp;

/**
 * Holds custom permission names, used in code as Manifest.permission.*.
 */
public final class Manifest {
	
	public static final class permission{
		
		/**
		 * This permission allows the process to access restricted 
		 * content providers which are marked with 
		 * PRIVATE permission.
		 */
		public static final String PRIVATE_PROVIDERS = "dgt.vp.permission.PRIVATE_PROVIDERS";
	}

}
