// Stand-in for the AATKit ad SDK's plugin registration: it records the plugin's name and version.
package com.taltator.addapptr;

public class PluginVersioningTool {
  public enum PluginName {
    Adobe
  }

  static String pluginInformation;

  public static void appendPluginInformation(PluginName name, String version) {
    pluginInformation = name + " " + version;
  }
}
