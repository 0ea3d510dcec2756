/*
 * Presents a ThWafermap through the IThWafermap interface by forwarding each getter and setter to
 * the wrapped map w, which holds all the state; the adapter itself keeps none. Checked
 * Th01Exception failures from the wrapped map are rethrown unchecked, mostly as AssertionError, so
 * callers of the interface never handle them. Flat positions are translated between the char codes
 * w stores and the Flat enum. Dies are wrapped in ThDieAdapter on the way out and unwrapped on the
 * way in, so only ThDieAdapter dies can be written back. Serialization goes through w.toBytes().
 */
package com.quariro.th01.impl.adapter;

import com.google.common.base.Function;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.quariro.th01.Flat;
import com.quariro.th01.IThDie;
import com.quariro.th01.IThWafermap;
import com.quariro.th01.THDie;
import com.quariro.th01.ThWafermap;
import com.quariro.th01.exception.Th01Exception;
import com.quariro.th01.impl.Th01Wafermap;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Thin wrapper for ThWafermap. It only adds functionality of the new IThWafermap api, basically
 * it redirect methodcalls to the ThWafermap.
 */
public class Th01WafermapAdapter extends AbstractWafermapAdapter implements IThWafermap {
    /**
     * The single wrapped map. Every accessor reads or writes it directly, so changes made here are
     * visible to any other code holding the same ThWafermap.
     */
    private final ThWafermap w;

    /**
     * Being protected, this constructor lets subclasses and this package wrap any ThWafermap, as
     * Th02WafermapAdapter does through super(w). The public constructor below takes only a
     * Th01Wafermap.
     */
    protected Th01WafermapAdapter(ThWafermap w) {
        this.w = w;
    }

    public Th01WafermapAdapter(Th01Wafermap w) {
        this.w = w;
    }

    @Override
    public String getMapId() {
        // The checked Th01Exception is wrapped in AssertionError, which is an Error, so a caller's
        // catch (Exception) block will not intercept it. Most getters below follow the same
        // pattern.
        try {
            return w.getMapId();
        } catch (Th01Exception e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public String getVersion() {
        try {
            return w.getVersion();
        } catch (Th01Exception e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public String getLotId() {
        try {
            return w.getLotId();
        } catch (Th01Exception e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public void setLotId(String lotId) {
        w.setLotId(lotId);
    }

    @Override
    public int getWaferId() {
        try {
            return w.getWaferId();
        } catch (Th01Exception e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public void setWaferId(byte waferId) {
        // The (byte) cast leaves the value unchanged, since waferId is already a byte.
        w.setWaferId((byte) waferId);
    }

    @Override
    public Date getDate() {
        // Unlike the other getters, this catches every Exception, so runtime exceptions from
        // w.getDate() also surface as AssertionError.
        try {
            return w.getDate();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public void setDate(Date date) {
        w.setDate(date);
    }

    @Override
    public void setDeviceId(String deviceId) {
        w.setDeviceId(deviceId);
    }

    @Override
    public String getDeviceId() {
        try {
            return w.getDeviceId();
        } catch (Th01Exception e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public int getRepeatCnt() {
        try {
            return w.getRepeatCnt();
        } catch (Th01Exception e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public void setRepeatCnt(Integer repeatCnt) {
        w.setRepeatCnt(repeatCnt);
    }

    @Override
    public String getProgId() {
        try {
            return w.getProgId();
        } catch (Th01Exception e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public void setProgId(String progid) {
        w.setProgId(progid);
    }

    @Override
    public String getProductId() {
        try {
            return w.getProductId();
        } catch (Th01Exception e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public void setProductId(String productId) {
        w.setProductId(productId);
    }

    @Override
    public int getFailCnt() {
        try {
            return w.getFailCnt();
        } catch (Th01Exception e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public void setFailCnt(int i) {
        w.setFailCnt(i);
    }

    @Override
    public int getPassCnt() {
        try {
            return w.getPassCnt();
        } catch (Th01Exception e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public void setPassCnt(int n) {
        w.setPassCnt(n);
    }

    @Override
    public int getTotalCnt() {
        try {
            return w.getTotalCnt();
        } catch (Th01Exception e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public void setTotalCnt(int totalCnt) {
        // setTotalCnt is the only setter here that can throw Th01Exception, and it too is turned
        // into an AssertionError.
        try {
            w.setTotalCnt(totalCnt);
        } catch (Th01Exception e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public int getYield() {
        try {
            return w.getYield();
        } catch (Th01Exception e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public void setYield(int yield) {
        w.setYield(yield);
    }

    @Override
    public int getNeff() {
        try {
            return w.getNeff();
        } catch (Th01Exception e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public void setNeff(int neff) {
        w.setNeff(neff);
    }

    @Override
    public Flat getFlat() {
        try {
            // Both 'E' and 'O' decode to East, so a map written with either code reads back as
            // Flat.East. Any other char, for example 'X', falls to the default branch.
            char flat = w.getFlat();
            switch (flat) {
                case 'N':
                    return Flat.North;
                case 'E':
                case 'O':
                    return Flat.East;
                case 'S':
                    return Flat.South;
                case 'W':
                    return Flat.West;
                default:
                    // This AssertionError is not a Th01Exception, so it passes the catch below
                    // untouched.
                    throw new AssertionError("Invalid flat position");
            }
        } catch (Th01Exception e) {
            throw new AssertionError(e);
        }

    }

    /**
     * East is written as 'O', the only east code ThWafermap.setFlat accepts; a null flat throws
     * NullPointerException from the switch.
     */
    @Override
    public void setFlat(Flat flat) {
        switch (flat) {
        case North:
            w.setFlat('N');
            break;
        case East:
            w.setFlat('O');
            break;
        case South:
            w.setFlat('S');
            break;
        case West:
            w.setFlat('W');
            break;
        // Reached only by a Flat constant other than the four above, and w's flat is then left
        // unchanged.
        default:
            break;
        }
    }

    @Override
    public int getCats() {
        try {
            return w.getCats();
        } catch (Th01Exception e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public void setCats(int cats) {
        w.setCats(cats);
    }

    @Override
    public int getDiameter() {
        try {
            return w.getDiameter();
        } catch (Th01Exception e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public void setMeasurementType(String measurementType) {
        w.setMeasurementType(measurementType);
    }

    @Override
    public String getMeasurementType() {
        try {
            return w.getMeasurementType();
        } catch (Th01Exception e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public void setProberId(String proberId) {
        w.setProberId(proberId);
    }

    @Override
    public String getProberId() {
        try {
            return w.getProberId();
        } catch (Th01Exception e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public int getXSize() {
        try {
            return w.getXSize();
        } catch (Th01Exception e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public void setXSize(int xSize) {
        w.setXSize(xSize);
    }

    @Override
    public int getYSize() {
        try {
            return w.getYSize();
        } catch (Th01Exception e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public void setYSize(int ySize) {
        w.setYSize(ySize);
    }

    @Override
    public int getMaxX() {
        try {
            return w.getMaxX();
        } catch (Th01Exception e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public void setMaxX(int maxX) {
        w.setMaxX(maxX);
    }

    @Override
    public int getMaxY() {
        try {
            return w.getMaxY();
        } catch (Th01Exception e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public void setMaxY(int maxY) {
        w.setMaxY(maxY);
    }

    @Override
    public int getMinX() {
        try {
            return w.getMinX();
        } catch (Th01Exception e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public void setMinX(int minX) {
        w.setMinX(minX);
    }

    @Override
    public int getMinY() {
        try {
            return w.getMinY();
        } catch (Th01Exception e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public void setMinY(int minY) {
        w.setMinY(minY);
    }

    @Override
    public Integer getRefX1() {
        try {
            return w.getRefX1();
        } catch (Th01Exception e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public void setRefX1(int refX1) {
        w.setRefX1(refX1);
    }

    @Override
    public Integer getRefY1() {
        try {
            return w.getRefY1();
        } catch (Th01Exception e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public void setRefY1(int refY1) {
        w.setRefY1(refY1);
    }

    @Override
    public Integer getRefX2() {
        try {
            return w.getRefX2();
        } catch (Th01Exception e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public void setRefX2(int refX2) {
        w.setRefX2(refX2);
    }

    @Override
    public Integer getRefY2() {
        try {
            return w.getRefY2();
        } catch (Th01Exception e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public void setRefY2(int refY2) {
        w.setRefY2(refY2);
    }

    @Override
    public Set<Integer> getPassCategories() {
        try {
            // Copies the pass categories into an ImmutableSet, a snapshot that later changes to w
            // do not affect. Guava rejects null elements with NullPointerException, and a
            // Th01Exception here becomes a RuntimeException rather than an AssertionError.
            return ImmutableSet.copyOf(w.getPassCats());
        } catch (Th01Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public Map<Integer, Integer> getCatSummary() {
        try {
            ImmutableMap.Builder<Integer, Integer> catSummaryb = new ImmutableMap.Builder<Integer, Integer>();
            // Builds a fixed 32-entry map keyed 0 to 31 in ascending order, with one
            // w.getCatSummary(i) call per key; for example, key 5 holds w.getCatSummary(5). It
            // does not consult getCats(). A Th01Exception on any index discards the partial
            // builder and is rethrown as RuntimeException.
            for (int i = 0; i < 32; i++) {
                catSummaryb.put(i, w.getCatSummary(i));
            }
            return catSummaryb.build();
        } catch (Th01Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public String getReserve() {
        try {
            // Here too the failure becomes a RuntimeException rather than an AssertionError.
            return w.getReserve();
        } catch (Th01Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public Iterable<? extends IThDie> getDies() {
        // Returns a lazy view in which each iteration wraps every THDie in a new ThDieAdapter.
        // Because ThDieAdapter equality follows the wrapped die, wrappers from separate iterations
        // still compare equal.
        return Iterables.transform(w.getDies(), new Function<THDie, IThDie>() {
            @Override
            public IThDie apply(THDie thDie) {
                return new ThDieAdapter(thDie);
            }
        });
    }

    @Override
    public void setDies(Iterable<? extends IThDie> dies) {
        // Copies the input first, which iterates dies once and throws NullPointerException on any
        // null element.
        ImmutableList<IThDie> ithDies = ImmutableList.copyOf(dies);
        // Lists.transform is lazy, so the unwrapping runs only when the ArrayList below copies the
        // view.
        List<THDie> thDies = Lists.transform(ithDies, new Function<IThDie, THDie>() {
            @Override
            public THDie apply(IThDie iThDie) {
                // Only ThDieAdapter instances can be unwrapped; any other IThDie implementation
                // ends in AssertionError.
                if (iThDie instanceof ThDieAdapter) {
                    return ((ThDieAdapter) iThDie).toThDie();
                } else {
                    // unknown type
                    throw new AssertionError("Unknown type");
                }
            }
        });
        // Copying into an ArrayList forces every conversion before w.setDies is called. One bad
        // die therefore throws before w is touched, and w receives a mutable list holding the
        // original THDie objects rather than copies.
        w.setDies(new ArrayList<THDie>(thDies));
    }

    @Override
    public InputStream toStream() throws IOException {
        // Serializes w anew on each call, so the stream reflects w's state at that moment and
        // holds the whole map in memory.
        byte[] bytes = w.toBytes();
        return new ByteArrayInputStream(bytes);
    }

    @Override
    public String toString() {
        // The output includes the wrapped map's own toString() text.
        return "Th01WafermapAdapter{" +
                "w=" + w +
                '}';
    }
}
