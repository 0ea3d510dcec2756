/*
 * Presents a single THDie as an IThDie by forwarding coordinates and bin code to it, converting
 * between its one status and the interface's iterable of statuses, and ignoring parameters.
 * Equality and hash code follow the wrapped die, and toThDie hands the same die back when dies are
 * written to a map.
 */
package com.quariro.th01.impl.adapter;

import com.google.common.collect.ImmutableSet;
import com.quariro.th01.DieStatus;
import com.quariro.th01.IThDie;
import com.quariro.th01.Parameter;
import com.quariro.th01.THDie;

import java.util.Collections;
import java.util.Map;

/**
 * Adapter for ThDie, adapts it to the IThDie interface.
 */
public class ThDieAdapter extends IThDie {
    private final THDie thDie;

    public ThDieAdapter(THDie thDie) {
        this.thDie = thDie;
    }

    @Override
    public int getXCoord() {
        return thDie.getXCoord();
    }

    @Override
    public int getYCoord() {
        return thDie.getYCoord();
    }

    @Override
    public void setXCoord(int x) {
        thDie.setXCoord(x);
    }

    @Override
    public void setYCoord(int y) {
        thDie.setYCoord(y);
    }

    @Override
    public Iterable<DieStatus> getStatus() {
        // Wraps the single status in a one-element set. Guava's ImmutableSet.of throws
        // NullPointerException if the die's status is null.
        return ImmutableSet.<DieStatus>of(thDie.getStatus());
    }

    @Override
    public void setStatus(Iterable<DieStatus> dieStatus) {
        // Only the first status is kept: [A, B] sets A, and an empty iterable leaves the die's
        // status as it was.
        if (dieStatus.iterator().hasNext()) {
            thDie.setStatus(dieStatus.iterator().next());
        }
    }

    @Override
    public Integer getBinCode() {
        return thDie.getBincode();
    }

    @Override
    public void setBinCode(Integer binCode) {
        thDie.setBincode(binCode);
    }

    @Override
    public Map<String, Parameter> getParameters() {
        // Parameters are not supported: the getter always returns an empty map and the setter
        // discards its argument.
        return Collections.emptyMap();
    }

    @Override
    public void setParameters(Map<String, Parameter> parameters) {
        // unsupported
    }

    public THDie toThDie() {
        return thDie;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ThDieAdapter that = (ThDieAdapter) o;

        if (thDie != null ? !thDie.equals(that.thDie) : that.thDie != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        return thDie != null ? thDie.hashCode() : 0;
    }

    @Override
    public String toString() {
        return "ThDieAdapter{" +
                "thDie=" + thDie +
                '}';
    }
}
