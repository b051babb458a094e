/*
 * Holds one process snapshot: identity and ownership ids, context switch counts, timing, priority,
 * a state code, CPU and memory figures, and lists of per-interface network and per-disk IO stats.
 * Most getters return the stored value unchanged. The exceptions are getStateStr, which turns the
 * state code into a word, and getCpuPercent and getMemPercent, which pass their numbers through
 * formatDouble to round them to two decimals. toString prints the raw fields, so the CPU figure
 * there is unrounded and the state is the code, not the word.
 */
package com.pelbevia.client.remoting.body;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.List;
import java.util.Locale;

public class ProcessResource {
    // 进程文件名称
    private String name;
    // system info
    private String title;
    //pid
    private int pid;
    //parentId
    private int parentId;
    //pgid
    private int pgid;
    //sessionId
    private int sessionId;
    //uid
    private int uid;
    //euid
    private int euid;
    //gid
    private int gid;
    //egid
    private int egid;
    //上下文切换总数
    private long contextSwitches;
    //主动上下文切换数
    private long voluntarySwitches;
    //被动上下文切换数
    private long involuntarySwitches;
    //系统启动时间, 毫秒
    private long startTime;
    //从线程创建到现在为止的总认为时间，毫秒
    private long timeSpent;
    // 进程优先级
    private int nice;
    //1:running 2:sleeping 3:stopped 4:zombie
    private int state;
    //CPU使用百分比
    private double cpuPercent;
    //进程占用虚拟内存字节数bytes
    private long procSize;
    //进程占用物理内存字节数bytes
    private long procResident;
    //操作系统总内存
    private long totalMem;
    //网络io
    private List<NetIoStats> netIoStatsList;
    //磁盘io
    private List<DiskIoStats> diskIoStatsList;


    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getPid() {
        return pid;
    }

    public void setPid(int pid) {
        this.pid = pid;
    }

    public int getParentId() {
        return parentId;
    }

    public void setParentId(int parentId) {
        this.parentId = parentId;
    }

    public int getPgid() {
        return pgid;
    }

    public void setPgid(int pgid) {
        this.pgid = pgid;
    }

    public int getSessionId() {
        return sessionId;
    }

    public void setSessionId(int sessionId) {
        this.sessionId = sessionId;
    }

    public int getUid() {
        return uid;
    }

    public void setUid(int uid) {
        this.uid = uid;
    }

    public int getEuid() {
        return euid;
    }

    public void setEuid(int euid) {
        this.euid = euid;
    }

    public int getGid() {
        return gid;
    }

    public void setGid(int gid) {
        this.gid = gid;
    }

    public int getEgid() {
        return egid;
    }

    public void setEgid(int egid) {
        this.egid = egid;
    }

    public long getContextSwitches() {
        return contextSwitches;
    }

    public void setContextSwitches(long contextSwitches) {
        this.contextSwitches = contextSwitches;
    }

    public long getVoluntarySwitches() {
        return voluntarySwitches;
    }

    public void setVoluntarySwitches(long voluntarySwitches) {
        this.voluntarySwitches = voluntarySwitches;
    }

    public long getInvoluntarySwitches() {
        return involuntarySwitches;
    }

    public void setInvoluntarySwitches(long involuntarySwitches) {
        this.involuntarySwitches = involuntarySwitches;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getTimeSpent() {
        return timeSpent;
    }

    public void setTimeSpent(long timeSpent) {
        this.timeSpent = timeSpent;
    }

    public int getNice() {
        return nice;
    }

    public void setNice(int nice) {
        this.nice = nice;
    }

    public int getState() {
        return state;
    }

    /**
     * Codes outside 1 to 4 give "unknown". That includes 0, which is what state holds on a new
     * object until setState is called.
     */
    public String getStateStr(){
        switch (state){
            case 1:
                return "running";
            case 2:
                return "sleeping";
            case 3:
                return "stopped";
            case 4:
                return "zombie";
            default:
                return "unknown";
        }
    }

    public void setState(int state) {
        this.state = state;
    }
    /**
     * Rounds on every read while the field keeps full precision, so setCpuPercent(12.3456) reads
     * back as 12.35 but toString shows 12.3456.
     */
    public double getCpuPercent() {
        return formatDouble(cpuPercent);
    }

    /**
     * Rounds through DecimalFormat "0.00" and parses the text back. The format uses root-locale
     * symbols, so the text always has '.' as the decimal mark.
     */
    private double formatDouble(double cpuPercent){
        // DecimalFormat rounds half-even by default, so an exactly representable 0.125 becomes
        // "0.12" while 0.375 becomes "0.38". A new formatter is built on each call, so no
        // formatter state is shared between callers.
        DecimalFormat df = new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.ROOT));
        String format = df.format(cpuPercent);

        // Returns the double nearest the two-decimal text, so callers get a number such as 33.33
        // rather than a string.
        return Double.parseDouble(format);
    }

    public void setCpuPercent(double cpuPercent) {
        this.cpuPercent = cpuPercent;
    }

    public long getProcSize() {
        return procSize;
    }

    public void setProcSize(long procSize) {
        this.procSize = procSize;
    }

    public long getProcResident() {
        return procResident;
    }

    public void setProcResident(long procResident) {
        this.procResident = procResident;
    }

    public long getTotalMem() {
        return totalMem;
    }

    public void setTotalMem(long totalMem) {
        this.totalMem = totalMem;
    }

    /**
     * Both IO lists have no initializer and are returned as stored, which is null if they were
     * never set.
     */
    public List<NetIoStats> getNetIoStatsList() {
        return netIoStatsList;
    }

    public void setNetIoStatsList(List<NetIoStats> netIoStatsList) {
        this.netIoStatsList = netIoStatsList;
    }

    public List<DiskIoStats> getDiskIoStatsList() {
        return diskIoStatsList;
    }

    public void setDiskIoStatsList(List<DiskIoStats> diskIoStatsList) {
        this.diskIoStatsList = diskIoStatsList;
    }

    public double getMemPercent(){
        // A totalMem of 0 returns 0 and skips the division, which covers objects whose total was
        // never set.
        if (totalMem == 0) {
            return 0;
        }
        // Example: procResident 536870912 and totalMem 2147483648 give 0.25 × 100 = 25.0, and 1 of
        // 3 gives 33.33 after rounding. The cast to double matters, because long division would
        // give 0 for any process smaller than the total.
        double memPer =((double) procResident/ totalMem)*100; //进程占用内存
        return formatDouble(memPer);
    }

    /**
     * Both IO lists print through each element's own toString. NetIoStats and DiskIoStats print
     * their raw counters there, not the disk percentage.
     */
    @Override
    public String toString() {
        return "ProcessResource{" +
                "name='" + name + '\'' +
                ", title='" + title + '\'' +
                ", pid=" + pid +
                ", parentId=" + parentId +
                ", pgid=" + pgid +
                ", sessionId=" + sessionId +
                ", uid=" + uid +
                ", euid=" + euid +
                ", gid=" + gid +
                ", egid=" + egid +
                ", contextSwitches=" + contextSwitches +
                ", voluntarySwitches=" + voluntarySwitches +
                ", involuntarySwitches=" + involuntarySwitches +
                ", startTime=" + startTime +
                ", timeSpent=" + timeSpent +
                ", nice=" + nice +
                ", state=" + state +
                ", cpuPercent=" + cpuPercent +
                ", procSize=" + procSize +
                ", procResident=" + procResident +
                ", totalMem=" + totalMem +
                ", netIoStatsList=" + netIoStatsList +
                ", diskIoStatsList=" + diskIoStatsList +
                '}';
    }
}
