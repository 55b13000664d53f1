/*
 * Finds a class by name in dex jars in the app's private files directory, trying a
 * version-specific jar before a fixed lib.jar. Both DexClassLoaders are created on the first call
 * and cached in static fields for the rest of the process. Each has its own optimized-output
 * directory and native-library directory, and the app's class loader as parent. A class the
 * override jar can't supply is sought in lib.jar, and null is returned when neither has it.
 */
package com.welvatro.util;

import android.content.Context;

import dalvik.system.DexClassLoader;

import java.io.File;

public class ClassLoader {
    protected static java.lang.ClassLoader cannedLibLoader;
    protected static java.lang.ClassLoader overrideLibLoader;

    private static final String LOG_ID = ClassLoader.class.getSimpleName();

	public static Class getDynamicClass(Context ctx, String classPath, String className) {
        // If SystemConfig.packageVersionCode is 42 this is lib_vc42.jar. With no "#" in it,
        // resolveAssetFilename returns _DEFAULT__lib_vc42.jar, the file looked for under
        // getFilesDir().
        String libName = "lib_vc" + SystemConfig.packageVersionCode + ".jar";
        String libFilename = AssetHelper.resolveAssetFilename("DEFAULT", libName);
		Class theClass = null;
		
		// Built only once per process, so the jar path fixed here is the one every later call
		// uses.
		if(overrideLibLoader == null) {
            try {
                Log.i(LOG_ID,"Creating OVERRIDE lib class loader.");
                File tmpDir = ctx.getDir("override-outdex", Context.MODE_PRIVATE);
                overrideLibLoader = new DexClassLoader(ctx.getFilesDir().getAbsolutePath() + "/" + libFilename,
                		tmpDir.getAbsolutePath(),
                		ctx.getFilesDir().getAbsolutePath()+File.separator+"override-lib",
                        ctx.getClassLoader());
            } catch (Exception e) {
                Log.e(LOG_ID, "Caught exception: ", e);
            }
		}
		
        if(cannedLibLoader == null) {
            try {
                Log.i(LOG_ID,"Creating CANNED lib class loader.");
                File tmpDir = ctx.getDir("canned-outdex", Context.MODE_PRIVATE);
                cannedLibLoader = new DexClassLoader(ctx.getFilesDir().getAbsolutePath() + "/lib.jar",
                		tmpDir.getAbsolutePath(),
                		ctx.getFilesDir().getAbsolutePath()+File.separator+"canned-lib",
                        ctx.getClassLoader());
            } catch (Exception e) {
                Log.e(LOG_ID, "Caught exception: ", e);
            }
		}        


		try {
			Log.i(LOG_ID, "trying OVERRIDE lib.jar: "+libFilename);
            // If the loader could not be created, the resulting NullPointerException lands in the
            // generic catch, and the lookup falls through to lib.jar.
            theClass = overrideLibLoader.loadClass(className);
		} catch(ClassNotFoundException e) {
            Log.i(LOG_ID,"NOT PRESENT: "+libName+" / "+className);
		} catch (Exception e) {
		    Log.e(LOG_ID, "Caught exception: ", e);
		}
        
        // Reached when the override jar lacks the class or its lookup failed for any reason.
        if(theClass == null) {
            try {
                Log.i(LOG_ID, "trying CANNED lib.jar");
                theClass = cannedLibLoader.loadClass(className);
            } catch(ClassNotFoundException e) {
                Log.e(LOG_ID,"NON-EXISTENT: "+className);
            } catch (Exception e) {
                Log.e(LOG_ID, "Caught exception: ", e);
            }
        }
		
		if(theClass == null) {
			Log.w(LOG_ID, className+" couldn't be found!");
		} else {
			Log.i(LOG_ID, "LOADED CLASS: "+theClass.toString());
		}
		
		// Callers get null when both jars failed and must check for it.
		return theClass;
	}
}
