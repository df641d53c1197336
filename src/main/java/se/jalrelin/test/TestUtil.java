package se.jalrelin.test;

import java.io.File;
import java.lang.reflect.Method;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

public class TestUtil {
  public final static String SRC_DIR = "SRC_DIR";
  public final static String SRC_DIR_MACRO = "{" + SRC_DIR + "}";

  protected final static String TEST_DIR =
    "blueisr" + File.separator + "server" + File.separatorChar + "test" + File.separatorChar;

  public static String getSrcDir() {
    String result = System.getProperty(SRC_DIR);

    if (result == null) {
      result = "j:" + File.separatorChar + "project" + File.separatorChar;
    }

    return result;
  }

  public static String getTestDir(String aClassName) {
    String className =
      new StringTokenizer(aClassName, "$").nextToken();
    String result = getSrcDir() + TEST_DIR;
    StringTokenizer tokens =
      new StringTokenizer(className, ".");
    while (tokens.hasMoreElements()) {
      result += tokens.nextToken() + File.separator;
    }
    return result;
  }

  public static String getTempDir(String aClassName) {
    String className =
      new StringTokenizer(aClassName, "$").nextToken();
    String result = getSrcDir() + TEST_DIR;
    StringTokenizer tokens =
      new StringTokenizer(className, ".");
    while (tokens.hasMoreElements()) {
      result += tokens.nextToken() + File.separator;
    }
    return result;
  }

  public static String filterFileName(String aFileName) {
    String result = null;

    if (aFileName != null) {
      if (aFileName.startsWith(SRC_DIR_MACRO)) {
        result =
          System.getProperty(SRC_DIR, "") +
          aFileName.substring(SRC_DIR_MACRO.length());
      } else {
        result = aFileName;
      }
    }

    return result;
  }

  /**
   * This function expects:
   * - Test array consisting of a name and a enabled boolean
   * - A test name must consist of the corresponding function 
   *   name, for example "test", in the proper object
   * - Test functions that takes no parameters and returns boolean.
   * @param aTestObject The object where the test functions are defined.
   * @param aTestSet All the test cases that should be executed
   * @param aPrintAlways If false, the result is only printed if a test failed.
   */
  public static void runTestCases(
    Object aTestObject,
    Object aTestSet[][],
    boolean aPrintAlways) {
    boolean failed = false;
    StringBuffer output = new StringBuffer();
    Method method;
    Boolean enabled;
    String testName;
    int skip = 0, success = 0, fail = 0;

    for (int i = 0; i < aTestSet.length; i++) {
      // Get the corresponding method name and enabled boolean
      enabled = (Boolean)aTestSet[i][1];
      testName = (String)aTestSet[i][0];
      output.append(formatString(testName, 30));
      // Invoke the test if it is enabled
      if (enabled) {
        try {
          method = aTestObject.getClass().getMethod(testName, null);
          boolean result = ((Boolean)method.invoke(aTestObject, null)).booleanValue();
          if (!result) {
            output.append(formatString("Failed", 15));
            failed = true;
            fail++;
          } else {
            output.append(formatString("Succeeded", 15));
            success++;
          }
        } catch(Exception e) {
          output.append(formatString("Invalid method", 15));
          failed = true;
          fail++;
        }
      } else {
        output.append(formatString("Skipped", 15));
        skip++;
      }
      output.append("\n");
    }

    output.append("==========================================================\n");
    output.append("Test result: ");
    if (!failed) {
      output.append("SUCCESS\n");

      if (skip != 0) {
        output.append("    Number of tests skipped:   " + skip + "\n");
      }
    } else {
      output.append("FAILURE\n");
      output.append("    Number of tests succeeded: " + success + "\n");
      output.append("    Number of tests failed:    " + fail + "\n");
      output.append("    Number of tests skipped:   " + skip + "\n");
    }
    if (failed || aPrintAlways) {
      // Print summary
      System.out.println(output.toString());
    }
  }

  public static String formatString(String aStr, int aLen) {
    StringBuffer result = new StringBuffer();

    if (aStr.length() <= aLen) {
      result.append(aStr);
      for (int i = aStr.length(); i < aLen; i++) {
        result.append(" ");
      }
    } else {
      result.append(aStr.substring(0, aLen));
    }
    
    return result.toString();
  }

  public static void loadSrcDirFromArguments(String[] aArgs) {
    String option = "-D" + SRC_DIR + "=";

    // Try to load test specific properties
    if (aArgs.length > 0 && aArgs[0] != null && aArgs[0].startsWith(option)) {
      System.setProperty(SRC_DIR, aArgs[0].substring(option.length()));
    }
  }

  public static void printTestHeader(Logger aLog, String aTitle) {
    aLog.info("##########################################################");
    aLog.info("##########################################################");
    aLog.info("# " + aTitle);
    aLog.info("##########################################################");
    aLog.info("##########################################################");

  }
}
