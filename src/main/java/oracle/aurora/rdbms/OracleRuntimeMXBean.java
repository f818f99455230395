/*
 * Management interface for the embedded VM, covering call and session exit, memory and
 * garbage-collection limits, JIT and dump actions, and usage statistics. Because its name ends in
 * MXBean, JMX treats each get/set pair as a read-write attribute, each get alone as a read-only
 * attribute, and every other method as an operation.
 */
package oracle.aurora.rdbms;

public interface OracleRuntimeMXBean
{
    // Call Control

    String exitSession(int exitCode);
    
    String exitCall(int exitCode);

    /**
     * With no get or is prefix, this is exposed as an operation, not an attribute.
     */
    boolean inEndOfCall();

    String getPlatform();

    String definePackage(String s);

    void exitCallWhenMainThreadTerminates();
    void exitCallWhenAllNonDaemonThreadsTerminate();
    void exitCallWhenAllThreadsTerminate();
    String getCallExitPolicy();

    /**
     * Together with the setter below it, this forms one read-write attribute, spelled as the
     * method names are.
     */
    boolean getForceActiveThreadTherminationAtCallEnd();
    void setForceActiveThreadTherminationAtCallEnd(boolean b);

    // Memory Management

    long getMaxMemorySize();
    void setMaxMemorySize(long newsize);

    long getMaxRunspaceSize();
    void setMaxRunspaceSize(long size);

    long getMaxSessionSize();

    long getSessionSoftLimit();
    long getSessionSize();
    long getNewspaceSize();
    void setNewspaceSize(long size);
    boolean getNewspaceEnabled();
    void    setNewspaceEnabled(boolean b);
    // Max Session Generation  in Newspace
    byte getNewspaceMaxGeneration();
    /**
     * The byte type maps to the JMX open type Byte.
     */
    void setNewspaceMaxGeneration(byte b);
    // Newspace Tenure Policy
    byte getMinNewspaceTenurePolicy();
    byte getDefaultNewspaceTenurePolicy();
    byte getNewspaceTenureGeneration();
    void setNewspaceTenureGeneration(byte b);

    /**
     * Pairs with getSessionGCThreshold further down; JMX matches by name, not position, so they
     * form one read-write attribute.
     */
    void setSessionGCThreshold(long threshold);

    String getSessionGCPolicy();

    /**
     * These four return a String and take no arguments, so they are operations.
     */
    String doSGCEndOfCall();
    String doNotSGCEndOfCall();
    String useSGCThreshold();
    String trackingSGCThreshold();

    long    getSessionGCThreshold();

    int getThreadStackSize();
    void setThreadStackSize(int size);
    int getJavaStackSize();

    String intern(String s);
    long getInternTableMaxSize();
    void setInternTableMaxSize(long size);
    long getInternTableSize();
    long getJavaPoolSize();

    String dumpAllHeaps(String s);
    String dumpJITSymbolsForVTune(String s);
    String dumpNativeMachineCode(String s1, String s2, String s3);

    // get/set Soft Ref Policy Values
    String getSoftRefPolicy();
    String ageSoftRefPolicy();
    String callsSoftRefPolicy();
    void setSoftRefPolicyValue(long l);
    long getSoftRefPolicyValue();

    String jitMethod(String s);
    String unjitMethod(String s, boolean b);
    String emitStackTrace();

    String startGCSpy(int i);

    /**
     * Getters without setters, so each is a read-only attribute named after the get prefix, such
     * as WholeJVM_ExecutionElapsedTime.
     */
    long getWholeJVM_ExecutionElapsedTime();
    long getWholeJVM_CallHeapCollectedBytes();
    long getWholeJVM_CallHeapCollectedCount();
    long getWholeJVM_CallHeapGcCount();
    long getWholeJVM_CallHeapLiveObjectCount();
    long getWholeJVM_CallHeapLiveObjectCountMax();
    long getWholeJVM_CallHeapLiveSize();
    long getWholeJVM_CallHeapLiveSizeMax();
    long getWholeJVM_CallHeapObjectCount();
    long getWholeJVM_CallHeapObjectCountMax();
    long getWholeJVM_CallHeapTotalSize();
    long getWholeJVM_CallHeapTotalSizeMax();
    long getWholeJVM_CallHeapUsedSize();
    long getWholeJVM_CallHeapUsedSizeMax();

    int getQueryCacheRefreshWaitMS();                          // msec
    void setQueryCacheRefreshWaitMS(int i);                    // msec
    int getQueryCount();
    long getQueryElapsedTime();

    /**
     * Neither starts with get, set or is, so both are operations.
     */
    String sessionsRunningJava();
    String sessionDetailsBySID(int sid);
}
