/*
 * Holds Unix open flags, permission and file-type bits, access modes, errno values and the *at
 * flags as public instance fields. The fields carry no Java initializers; the constructor fills
 * them through the native initialize_fields, so the values come from the native side.
 */
package oracle.aurora.vm;

public class OJVMUnixConstants {
  // These are filled in by the native initialization method
  public int O_RDONLY;
  public int O_WRONLY;
  public int O_RDWR;
  public int O_APPEND;
  public int O_CREAT;
  public int O_EXCL;
  public int O_TRUNC;
  public int O_SYNC;
  public int O_DSYNC;
  public int O_NOFOLLOW;

  public int S_IAMB;
  public int S_IRUSR;
  public int S_IWUSR;
  public int S_IXUSR;
  public int S_IRGRP;
  public int S_IWGRP;
  public int S_IXGRP;
  public int S_IROTH;
  public int S_IWOTH;
  public int S_IXOTH;

  public int S_IFMT;
  public int S_IFREG;
  public int S_IFDIR;
  public int S_IFLNK;
  public int S_IFCHR;
  public int S_IFBLK;
  public int S_IFIFO;

  public int R_OK;
  public int W_OK;
  public int X_OK;
  public int F_OK;

  public int ENOENT;
  public int EACCES;
  public int EEXIST;
  public int ENOTDIR;
  public int EINVAL;
  public int EXDEV;
  public int EISDIR;
  public int ENOTEMPTY;
  public int ENOSPC;
  public int EAGAIN;
  public int ENOSYS;
  public int ELOOP;
  public int EROFS;
  public int ENODATA;
  public int ERANGE;

  public int AT_SYMLINK_NOFOLLOW;
  public int AT_REMOVEDIR;

  public OJVMUnixConstants() {
    // Until this native call returns, every field holds 0.
    initialize_fields ();
  }

  private native void initialize_fields ();
}
