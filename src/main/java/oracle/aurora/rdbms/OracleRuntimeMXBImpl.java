/*
 * Serves the OracleRuntime management interface by pairing each public operation with a permission
 * check from MXBeanFactory, then, for most operations, a private native method of the same name
 * plus 0 that supplies the value or makes the change. Reads of sizes, policies, counters and
 * session listings call checkMonitorAccess. Setters and actions such as exits, heap dumps, JIT
 * control and garbage-collection policy switches call checkControlAccess. The check always runs
 * first, so a caller it denies never reaches native code or OracleRuntime. Three operations bypass
 * the natives: exitSession and definePackage go through OracleRuntime, and intern uses
 * String.intern. The class holds no fields, so every result comes from the VM afresh on each call.
 */
package oracle.aurora.rdbms;

import oracle.aurora.vm.OracleRuntime;

/**
 * The OracleRuntime MXBean: reading an attribute needs ManagementPermission "monitor", any
 * other operation "control"; the values are the VM's own, from the host.
 */
class OracleRuntimeMXBImpl implements OracleRuntimeMXBean
{
  /**
   * Control access is checked before the session exit is requested, and the method returns null
   * whatever the exit code, so the caller gets no status string here.
   */
  public String exitSession(int exitCode)
  { MXBeanFactory.checkControlAccess(); OracleRuntime.exitSession(exitCode); return null; }

  /**
   * Unlike exitSession, the string the native side returns is handed back to the caller unchanged.
   */
  public String exitCall(int exitCode)
  { MXBeanFactory.checkControlAccess(); return exitCall0(exitCode); }
  /**
   * Each private native method can be called only from inside this class, and here only through
   * its public wrapper, so no other caller can reach it without the permission check in front of
   * it.
   */
  private native String exitCall0(int exitCode);

  /**
   * inEndOfCall and getPlatform only read state, so they check monitor rather than control access.
   */
  public boolean inEndOfCall()
  { MXBeanFactory.checkMonitorAccess(); return inEndOfCall0(); }
  private native boolean inEndOfCall0();

  public String getPlatform()
  { MXBeanFactory.checkMonitorAccess(); return getPlatform0(); }
  private native String getPlatform0();

  /**
   * The OracleRuntime result is turned into text with String.valueOf to fit the String return type
   * of the bean operation; the argument goes through unchanged.
   */
  public String definePackage(String s)
  { MXBeanFactory.checkControlAccess(); return String.valueOf(OracleRuntime.definePackage(s)); }

  /**
   * Each of the three exitCallWhen operations needs control access and takes no argument;
   * getCallExitPolicy below reads the policy under monitor access.
   */
  public void exitCallWhenMainThreadTerminates()
  { MXBeanFactory.checkControlAccess(); exitCallWhenMainThreadTerminates0(); }
  private native void exitCallWhenMainThreadTerminates0();

  public void exitCallWhenAllNonDaemonThreadsTerminate()
  { MXBeanFactory.checkControlAccess(); exitCallWhenAllNonDaemonThreadsTerminate0(); }
  private native void exitCallWhenAllNonDaemonThreadsTerminate0();

  public void exitCallWhenAllThreadsTerminate()
  { MXBeanFactory.checkControlAccess(); exitCallWhenAllThreadsTerminate0(); }
  private native void exitCallWhenAllThreadsTerminate0();

  public String getCallExitPolicy()
  { MXBeanFactory.checkMonitorAccess(); return getCallExitPolicy0(); }
  private native String getCallExitPolicy0();

  /**
   * The attribute is spelled Thermination in both getter and setter, and they implement
   * OracleRuntimeMXBean, so renaming one means changing the pair and the interface together.
   */
  public boolean getForceActiveThreadTherminationAtCallEnd()
  { MXBeanFactory.checkMonitorAccess(); return getForceActiveThreadTherminationAtCallEnd0(); }
  private native boolean getForceActiveThreadTherminationAtCallEnd0();

  public void setForceActiveThreadTherminationAtCallEnd(boolean b)
  { MXBeanFactory.checkControlAccess(); setForceActiveThreadTherminationAtCallEnd0(b); }
  private native void setForceActiveThreadTherminationAtCallEnd0(boolean b);

  public long getMaxMemorySize()
  { MXBeanFactory.checkMonitorAccess(); return getMaxMemorySize0(); }
  private native long getMaxMemorySize0();

  /**
   * The new size goes to native code as given, because this method checks neither sign nor range;
   * the getter above reads it back under monitor access.
   */
  public void setMaxMemorySize(long newsize)
  { MXBeanFactory.checkControlAccess(); setMaxMemorySize0(newsize); }
  private native void setMaxMemorySize0(long newsize);

  public long getMaxRunspaceSize()
  { MXBeanFactory.checkMonitorAccess(); return getMaxRunspaceSize0(); }
  private native long getMaxRunspaceSize0();

  public void setMaxRunspaceSize(long size)
  { MXBeanFactory.checkControlAccess(); setMaxRunspaceSize0(size); }
  private native void setMaxRunspaceSize0(long size);

  /**
   * getMaxSessionSize, getSessionSoftLimit and getSessionSize have no setter in this class, so
   * these three are read-only through the bean.
   */
  public long getMaxSessionSize()
  { MXBeanFactory.checkMonitorAccess(); return getMaxSessionSize0(); }
  private native long getMaxSessionSize0();

  public long getSessionSoftLimit()
  { MXBeanFactory.checkMonitorAccess(); return getSessionSoftLimit0(); }
  private native long getSessionSoftLimit0();

  public long getSessionSize()
  { MXBeanFactory.checkMonitorAccess(); return getSessionSize0(); }
  private native long getSessionSize0();

  public long getNewspaceSize()
  { MXBeanFactory.checkMonitorAccess(); return getNewspaceSize0(); }
  private native long getNewspaceSize0();

  public void setNewspaceSize(long size)
  { MXBeanFactory.checkControlAccess(); setNewspaceSize0(size); }
  private native void setNewspaceSize0(long size);

  public boolean getNewspaceEnabled()
  { MXBeanFactory.checkMonitorAccess(); return getNewspaceEnabled0(); }
  private native boolean getNewspaceEnabled0();

  public void setNewspaceEnabled(boolean b)
  { MXBeanFactory.checkControlAccess(); setNewspaceEnabled0(b); }
  private native void setNewspaceEnabled0(boolean b);

  /**
   * The generation and tenure values are bytes, so a client can pass only -128 to 127; each setter
   * forwards its byte without further checks.
   */
  public byte getNewspaceMaxGeneration()
  { MXBeanFactory.checkMonitorAccess(); return getNewspaceMaxGeneration0(); }
  private native byte getNewspaceMaxGeneration0();

  public void setNewspaceMaxGeneration(byte b)
  { MXBeanFactory.checkControlAccess(); setNewspaceMaxGeneration0(b); }
  private native void setNewspaceMaxGeneration0(byte b);

  public byte getMinNewspaceTenurePolicy()
  { MXBeanFactory.checkMonitorAccess(); return getMinNewspaceTenurePolicy0(); }
  private native byte getMinNewspaceTenurePolicy0();

  public byte getDefaultNewspaceTenurePolicy()
  { MXBeanFactory.checkMonitorAccess(); return getDefaultNewspaceTenurePolicy0(); }
  private native byte getDefaultNewspaceTenurePolicy0();

  public byte getNewspaceTenureGeneration()
  { MXBeanFactory.checkMonitorAccess(); return getNewspaceTenureGeneration0(); }
  private native byte getNewspaceTenureGeneration0();

  public void setNewspaceTenureGeneration(byte b)
  { MXBeanFactory.checkControlAccess(); setNewspaceTenureGeneration0(b); }
  private native void setNewspaceTenureGeneration0(byte b);

  /**
   * Setting the session GC threshold needs control access, while reading it through
   * getSessionGCThreshold further down needs only monitor access.
   */
  public void setSessionGCThreshold(long threshold)
  { MXBeanFactory.checkControlAccess(); setSessionGCThreshold0(threshold); }
  private native void setSessionGCThreshold0(long threshold);

  public String getSessionGCPolicy()
  { MXBeanFactory.checkMonitorAccess(); return getSessionGCPolicy0(); }
  private native String getSessionGCPolicy0();

  /**
   * The four policy switches below take no argument and return the native side's string, while
   * getSessionGCPolicy above reads the policy under monitor access.
   */
  public String doSGCEndOfCall()
  { MXBeanFactory.checkControlAccess(); return doSGCEndOfCall0(); }
  private native String doSGCEndOfCall0();

  public String doNotSGCEndOfCall()
  { MXBeanFactory.checkControlAccess(); return doNotSGCEndOfCall0(); }
  private native String doNotSGCEndOfCall0();

  public String useSGCThreshold()
  { MXBeanFactory.checkControlAccess(); return useSGCThreshold0(); }
  private native String useSGCThreshold0();

  public String trackingSGCThreshold()
  { MXBeanFactory.checkControlAccess(); return trackingSGCThreshold0(); }
  private native String trackingSGCThreshold0();

  public long getSessionGCThreshold()
  { MXBeanFactory.checkMonitorAccess(); return getSessionGCThreshold0(); }
  private native long getSessionGCThreshold0();

  /**
   * The thread stack size can be set with control access, but getJavaStackSize below has no setter
   * in this class.
   */
  public int getThreadStackSize()
  { MXBeanFactory.checkMonitorAccess(); return getThreadStackSize0(); }
  private native int getThreadStackSize0();

  public void setThreadStackSize(int size)
  { MXBeanFactory.checkControlAccess(); setThreadStackSize0(size); }
  private native void setThreadStackSize0(int size);

  public int getJavaStackSize()
  { MXBeanFactory.checkMonitorAccess(); return getJavaStackSize0(); }
  private native int getJavaStackSize0();

  /**
   * String.intern returns the VM's canonical instance of an equal string. A null argument throws
   * NullPointerException, after the monitor check has already passed.
   */
  public String intern(String s)
  { MXBeanFactory.checkMonitorAccess(); return s.intern(); }

  public long getInternTableMaxSize()
  { MXBeanFactory.checkMonitorAccess(); return getInternTableMaxSize0(); }
  private native long getInternTableMaxSize0();

  public void setInternTableMaxSize(long size)
  { MXBeanFactory.checkControlAccess(); setInternTableMaxSize0(size); }
  private native void setInternTableMaxSize0(long size);

  public long getInternTableSize()
  { MXBeanFactory.checkMonitorAccess(); return getInternTableSize0(); }
  private native long getInternTableSize0();

  public long getJavaPoolSize()
  { MXBeanFactory.checkMonitorAccess(); return getJavaPoolSize0(); }
  private native long getJavaPoolSize0();

  /**
   * Each dump operation passes its arguments straight to native code and returns its string
   * result. dumpNativeMachineCode keeps its three arguments in the order received.
   */
  public String dumpAllHeaps(String s)
  { MXBeanFactory.checkControlAccess(); return dumpAllHeaps0(s); }
  private native String dumpAllHeaps0(String s);

  public String dumpJITSymbolsForVTune(String s)
  { MXBeanFactory.checkControlAccess(); return dumpJITSymbolsForVTune0(s); }
  private native String dumpJITSymbolsForVTune0(String s);

  public String dumpNativeMachineCode(String s1, String s2, String s3)
  { MXBeanFactory.checkControlAccess(); return dumpNativeMachineCode0(s1, s2, s3); }
  private native String dumpNativeMachineCode0(String s1, String s2, String s3);

  public String getSoftRefPolicy()
  { MXBeanFactory.checkMonitorAccess(); return getSoftRefPolicy0(); }
  private native String getSoftRefPolicy0();

  public String ageSoftRefPolicy()
  { MXBeanFactory.checkControlAccess(); return ageSoftRefPolicy0(); }
  private native String ageSoftRefPolicy0();

  public String callsSoftRefPolicy()
  { MXBeanFactory.checkControlAccess(); return callsSoftRefPolicy0(); }
  private native String callsSoftRefPolicy0();

  /**
   * The policy value is set under control access and read by getSoftRefPolicyValue under monitor
   * access. ageSoftRefPolicy and callsSoftRefPolicy above are actions, so they also need control
   * access.
   */
  public void setSoftRefPolicyValue(long l)
  { MXBeanFactory.checkControlAccess(); setSoftRefPolicyValue0(l); }
  private native void setSoftRefPolicyValue0(long l);

  public long getSoftRefPolicyValue()
  { MXBeanFactory.checkMonitorAccess(); return getSoftRefPolicyValue0(); }
  private native long getSoftRefPolicyValue0();

  public String jitMethod(String s)
  { MXBeanFactory.checkControlAccess(); return jitMethod0(s); }
  private native String jitMethod0(String s);

  /**
   * The boolean flag is forwarded unchanged alongside the method string.
   */
  public String unjitMethod(String s, boolean b)
  { MXBeanFactory.checkControlAccess(); return unjitMethod0(s, b); }
  private native String unjitMethod0(String s, boolean b);

  public String emitStackTrace()
  { MXBeanFactory.checkControlAccess(); return emitStackTrace0(); }
  private native String emitStackTrace0();

  public String startGCSpy(int i)
  { MXBeanFactory.checkControlAccess(); return startGCSpy0(i); }
  private native String startGCSpy0(int i);

  /**
   * The WholeJVM_ counters have no setters in this class, so each needs only monitor access and is
   * read from native code on every call. Nothing here caches or resets them.
   */
  public long getWholeJVM_ExecutionElapsedTime()
  { MXBeanFactory.checkMonitorAccess(); return getWholeJVM_ExecutionElapsedTime0(); }
  private native long getWholeJVM_ExecutionElapsedTime0();

  public long getWholeJVM_CallHeapCollectedBytes()
  { MXBeanFactory.checkMonitorAccess(); return getWholeJVM_CallHeapCollectedBytes0(); }
  private native long getWholeJVM_CallHeapCollectedBytes0();

  public long getWholeJVM_CallHeapCollectedCount()
  { MXBeanFactory.checkMonitorAccess(); return getWholeJVM_CallHeapCollectedCount0(); }
  private native long getWholeJVM_CallHeapCollectedCount0();

  public long getWholeJVM_CallHeapGcCount()
  { MXBeanFactory.checkMonitorAccess(); return getWholeJVM_CallHeapGcCount0(); }
  private native long getWholeJVM_CallHeapGcCount0();

  public long getWholeJVM_CallHeapLiveObjectCount()
  { MXBeanFactory.checkMonitorAccess(); return getWholeJVM_CallHeapLiveObjectCount0(); }
  private native long getWholeJVM_CallHeapLiveObjectCount0();

  public long getWholeJVM_CallHeapLiveObjectCountMax()
  { MXBeanFactory.checkMonitorAccess(); return getWholeJVM_CallHeapLiveObjectCountMax0(); }
  private native long getWholeJVM_CallHeapLiveObjectCountMax0();

  public long getWholeJVM_CallHeapLiveSize()
  { MXBeanFactory.checkMonitorAccess(); return getWholeJVM_CallHeapLiveSize0(); }
  private native long getWholeJVM_CallHeapLiveSize0();

  public long getWholeJVM_CallHeapLiveSizeMax()
  { MXBeanFactory.checkMonitorAccess(); return getWholeJVM_CallHeapLiveSizeMax0(); }
  private native long getWholeJVM_CallHeapLiveSizeMax0();

  public long getWholeJVM_CallHeapObjectCount()
  { MXBeanFactory.checkMonitorAccess(); return getWholeJVM_CallHeapObjectCount0(); }
  private native long getWholeJVM_CallHeapObjectCount0();

  public long getWholeJVM_CallHeapObjectCountMax()
  { MXBeanFactory.checkMonitorAccess(); return getWholeJVM_CallHeapObjectCountMax0(); }
  private native long getWholeJVM_CallHeapObjectCountMax0();

  public long getWholeJVM_CallHeapTotalSize()
  { MXBeanFactory.checkMonitorAccess(); return getWholeJVM_CallHeapTotalSize0(); }
  private native long getWholeJVM_CallHeapTotalSize0();

  public long getWholeJVM_CallHeapTotalSizeMax()
  { MXBeanFactory.checkMonitorAccess(); return getWholeJVM_CallHeapTotalSizeMax0(); }
  private native long getWholeJVM_CallHeapTotalSizeMax0();

  public long getWholeJVM_CallHeapUsedSize()
  { MXBeanFactory.checkMonitorAccess(); return getWholeJVM_CallHeapUsedSize0(); }
  private native long getWholeJVM_CallHeapUsedSize0();

  public long getWholeJVM_CallHeapUsedSizeMax()
  { MXBeanFactory.checkMonitorAccess(); return getWholeJVM_CallHeapUsedSizeMax0(); }
  private native long getWholeJVM_CallHeapUsedSizeMax0();

  public int getQueryCacheRefreshWaitMS()
  { MXBeanFactory.checkMonitorAccess(); return getQueryCacheRefreshWaitMS0(); }
  private native int getQueryCacheRefreshWaitMS0();

  /**
   * The wait is an int passed unchanged to native code, and only the setter needs control access.
   */
  public void setQueryCacheRefreshWaitMS(int i)
  { MXBeanFactory.checkControlAccess(); setQueryCacheRefreshWaitMS0(i); }
  private native void setQueryCacheRefreshWaitMS0(int i);

  public int getQueryCount()
  { MXBeanFactory.checkMonitorAccess(); return getQueryCount0(); }
  private native int getQueryCount0();

  public long getQueryElapsedTime()
  { MXBeanFactory.checkMonitorAccess(); return getQueryElapsedTime0(); }
  private native long getQueryElapsedTime0();

  /**
   * Session listings only read, so they need monitor access; sessionDetailsBySID hands its sid to
   * native code without checking it.
   */
  public String sessionsRunningJava()
  { MXBeanFactory.checkMonitorAccess(); return sessionsRunningJava0(); }
  private native String sessionsRunningJava0();

  public String sessionDetailsBySID(int sid)
  { MXBeanFactory.checkMonitorAccess(); return sessionDetailsBySID0(sid); }
  private native String sessionDetailsBySID0(int sid);
}
