/*
 * Mutable die. With the no-argument constructor its fields start empty and are filled through the
 * IThDie setters. The four-argument constructor stores the given status set and parameter map as
 * they are and leaves the bin code null. setStatus, by contrast, replaces the status with an
 * immutable copy.
 */
package com.quariro.th01.impl;

import com.google.common.collect.ImmutableSet;
import com.quariro.th01.DieStatus;
import com.quariro.th01.IThDie;
import com.quariro.th01.Parameter;

import java.util.Map;
import java.util.Set;

/**
 * A die of a THA2 wafermap: its coordinates, bin code, the whole set of statuses and the
 * parametric test results by parameter name.
 */
public class TestResult extends IThDie {

    private int x;
    private int y;
    /**
     * The bin code is boxed so a die can lack one; the THA2 dies read in the tests print it as
     * null.
     */
    private Integer binCode;
    private Set<DieStatus> status;
    private Map<String, Parameter> parameters;

    public TestResult() {
    }

    public TestResult(int x, int y, Set<DieStatus> status, Map<String, Parameter> parameters) {
        this.x = x;
        this.y = y;
        this.status = status;
        this.parameters = parameters;
    }

    @Override
    public int getXCoord() {
        return x;
    }

    @Override
    public int getYCoord() {
        return y;
    }

    @Override
    public void setXCoord(int x) {
        this.x = x;
    }

    @Override
    public void setYCoord(int y) {
        this.y = y;
    }

    @Override
    public Set<DieStatus> getStatus() {
        return status;
    }

    @Override
    public void setStatus(Iterable<DieStatus> status) {
        // ImmutableSet.copyOf drops duplicates, keeps first-seen order and throws on a null
        // element. Later changes to the source iterable do not reach the die.
        this.status = ImmutableSet.copyOf(status);
    }

    @Override
    public Integer getBinCode() {
        return binCode;
    }

    @Override
    public void setBinCode(Integer binCode) {
        this.binCode = binCode;
    }

    @Override
    public Map<String, Parameter> getParameters() {
        return parameters;
    }

    @Override
    public void setParameters(Map<String, Parameter> parameters) {
        this.parameters = parameters;
    }
}
