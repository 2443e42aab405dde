package rco.util;

/**
 * Helpers shared by the RCOs.
 */
public class SoseUtil {

  /* Builds the name that marks a component for Remote Evaluation, in the
     form that Evaluation takes apart: "REO: <rco>, Component: <component>" */
  public static String setREOComponentName(String rcoName, String componentName) {
    // For example, rco "Satellite VCR" and component "Next button" give "REO: Satellite VCR,
    // Component: Next button".
    return "REO: " + rcoName + ", Component: " + componentName;
  }
}
