package com.quariro.th01;

import com.quariro.th01.impl.TestResult;
import com.quariro.th01.impl.adapter.ThDieAdapter;

import java.util.Map;
import java.util.Set;

/**
 * Representation of a standard TH die.
 *
 */
public abstract class IThDie {

    public static final String TH01 = "TH01";
    public static final String TH02 = "TH02";
    public static final String THA1 = "THA1";
    public static final String THA2 = "THA2";

    /**
     * factory method for IThDie instantiation
     * in case wrapped TH01Die class is used then exactly only one status is stored and passed to die (adapter) class
     *
     * @param version TH version for instantiated die
     * @param x       die coordinate on wafer
     * @param y       die coordinate on wafer
     * @param binCode parametric bin code for tested die
     * @param status  passing result status
     * @return IThDie implementor
     */
    public static IThDie create(String version, int x, int y, int binCode, Set<DieStatus> status, Map<String, Parameter> parameters) {
        // TH01 and TH02 dies are built as a TH01Die behind an adapter, which holds at most one
        // status, while THA1 and THA2 dies become a TestResult that keeps the whole status set and
        // the parameters.
        if (version.equals(TH01) || version.equals(TH02)) {
            // Only the first element the set's iterator gives is kept, so with several statuses
            // the one chosen depends on the set's iteration order; an empty set yields UNTESTED,
            // the status a record with no status bit reads back as.
            DieStatus oneStatus = (status.iterator().hasNext() ? status.iterator().next() : DieStatus.UNTESTED);
            // The parameters map is dropped on this path.
            return new ThDieAdapter(new TH01Die(x, y, binCode, oneStatus));
        } else if (version.equals(THA1) || version.equals(THA2)) {
            TestResult testResult = new TestResult();
            testResult.setXCoord(x);
            testResult.setYCoord(y);
            testResult.setBinCode(binCode);
            testResult.setStatus(status);
            testResult.setParameters(parameters);
            return testResult;
        } else {
            // Any other version string, including lower-case spellings, fails here; a null version
            // throws NullPointerException before reaching this point.
            throw new AssertionError("Invalid type " + version);
        }
    }

    /**
     * x coordinate of the die
     * @return x coordinate
     */
    abstract public int getXCoord();

    /**
     * y coordinate of the die
     * @return y coordinate
     */
    abstract public int getYCoord();

    abstract public void setXCoord(int x);

    abstract public void setYCoord(int y);

    abstract public Iterable<DieStatus> getStatus();

    abstract public void setStatus(Iterable<DieStatus> status);

    abstract public Integer getBinCode();

    abstract public void setBinCode(Integer binCode);

    abstract public Map<String, Parameter> getParameters();

    abstract public void setParameters(Map<String, Parameter> parameters);


}
