// Stand-in for the sensor library kr.ftlab.lib, which no registry serves: the latest measured values.
package kr.ftlab.lib;

public class DataInfo {
    /** Clicks since start. */
    public int GE_Count;
    /** Clicks per minute since start. */
    public float GE_CPM;
    /** Dose rate in µSv/h. */
    public float GE_uSv;
}
