// Stand-in for the libbox engine (sing-box for Android; no registry serves it): the engine's paths and flags.
package io.nekohasekai.libbox;

public class SetupOptions {
  private String basePath;
  private String workingPath;
  private String tempPath;
  private boolean fixAndroidStack;

  public void setBasePath(String basePath) {
    this.basePath = basePath;
  }

  public void setWorkingPath(String workingPath) {
    this.workingPath = workingPath;
  }

  public void setTempPath(String tempPath) {
    this.tempPath = tempPath;
  }

  public void setFixAndroidStack(boolean fixAndroidStack) {
    this.fixAndroidStack = fixAndroidStack;
  }
}
