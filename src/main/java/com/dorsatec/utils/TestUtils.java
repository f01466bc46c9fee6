/*
 * Finds test resources under a relative "test" folder that mirrors a class's package, e.g. class
 * com.a.B and "x.txt" give test/com/a/x.txt, made absolute against the working directory.
 */
package com.dorsatec.utils;

import java.io.File;
import java.io.InputStream;

public class TestUtils {

   public static File getFile(Class clz, String name) {
      return new File("test" + File.separator + clz.getPackage().getName().replace('.', File.separatorChar) + File.separator + name).getAbsoluteFile();
   }

   public static InputStream getStream(Class clz, String name) {
      return FileUtils.open(getFile(clz, name));
   }

}
