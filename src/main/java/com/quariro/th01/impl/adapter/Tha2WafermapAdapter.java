/*
 * Presents a Tha2Wafermap through IThWafermap, forwarding most accessors to it directly; because
 * these calls need no try blocks, the wrapped map throws no checked exceptions. A few names differ
 * between the two sides, and several numeric values are narrowed with (int) casts. Categories,
 * pass categories, the category summary and bin info are not backed by the map: their getters
 * return 0 or empty collections, and setCats and setBinInfo do nothing. Dies pass through
 * unwrapped, and setDies only accepts dies that are TestResult instances.
 */
package com.quariro.th01.impl.adapter;

import com.google.common.base.Function;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;
import com.quariro.th01.Flat;
import com.quariro.th01.IThDie;
import com.quariro.th01.IThWafermap;
import com.quariro.th01.impl.BinRecord;
import com.quariro.th01.impl.TestResult;
import com.quariro.th01.impl.Tha2Wafermap;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Date;
import java.util.Map;
import java.util.Set;

/**
 * Adapter for the Tha2Wafermap class.
 */
public class Tha2WafermapAdapter implements IThWafermap {
    /**
     * Map giving relation between flat position and corresponding character.
     */
    public static final Map<Flat, Character> FLAT_CHARACTER_MAP = ImmutableMap.of(
            Flat.North, 'N',
            Flat.West, 'W',
            Flat.South, 'S',
            Flat.East, 'O');


    /**
     * The wrapped map. The adapter has no state of its own, so all reads and writes go straight to
     * it.
     */
    private final Tha2Wafermap tha2Wafermap;

    public Tha2WafermapAdapter(Tha2Wafermap tha2Wafermap) {
        this.tha2Wafermap = tha2Wafermap;
    }

    @Override
    public String getMapId() {
        return tha2Wafermap.getMapId();
    }

    @Override
    public String getVersion() {
        return tha2Wafermap.getVersion();
    }

    @Override
    public String getLotId() {
        return tha2Wafermap.getLotId();
    }

    @Override
    public void setLotId(String lotId) {
        tha2Wafermap.setLotId(lotId);
    }

    @Override
    public int getWaferId() {
        return tha2Wafermap.getWaferId();
    }

    @Override
    public void setWaferId(byte waferId) {
        // Widens the byte and keeps its sign, so (byte) -2 is stored as Integer -2, not 254.
        tha2Wafermap.setWaferId(Integer.valueOf(waferId));
    }

    @Override
    public Date getDate() {
        return tha2Wafermap.getDate();
    }

    @Override
    public void setDate(Date date) {
        tha2Wafermap.setDate(date);
    }

    @Override
    public void setDeviceId(String deviceId) {
        // The interface's device id is stored as the map's type id, and getDeviceId reads it back
        // from there.
        tha2Wafermap.setTypeId(deviceId);
    }

    @Override
    public String getDeviceId() {
        return tha2Wafermap.getTypeId();
    }

    @Override
    public void setComment(String comment) {
        tha2Wafermap.setComment(comment);
    }

    @Override
    public String getComment() {
        return tha2Wafermap.getComment();
    }

    @Override
    public boolean isDummyXY() {
        return tha2Wafermap.isDummyXY();
    }

    @Override
    public void setDummyXY(boolean dummyXY) {
        tha2Wafermap.setDummyXY(dummyXY);
    }

    @Override
    public Map<String, String> getEhi() {
        return tha2Wafermap.getEhi();
    }

    @Override
    public void setEhi(Map<String, String> ehi) {
        tha2Wafermap.setEhi(ehi);
    }

    @Override
    public Map<String, String> getUsi() {
        return tha2Wafermap.getUsi();
    }

    @Override
    public void setUsi(Map<String, String> usi) {
        tha2Wafermap.setUsi(usi);
    }

    @Override
    public int getRepeatCnt() {
        return tha2Wafermap.getRepeatCnt();
    }

    @Override
    public void setRepeatCnt(Integer repeatCnt) {
        tha2Wafermap.setRepeatCnt(repeatCnt);
    }

    @Override
    public String getProgId() {
        return tha2Wafermap.getProgId();
    }

    @Override
    public void setProgId(String progid) {
        tha2Wafermap.setProgId(progid);
    }

    @Override
    public String getProductId() {
        return tha2Wafermap.getProductId();
    }

    @Override
    public void setProductId(String productId) {
        tha2Wafermap.setProductId(productId);
    }

    @Override
    public Set<BinRecord> getBinInfo() {
        // Always an empty set, unlike the null returned by AbstractWafermapAdapter. The setter
        // below discards its argument, so bin info set through this adapter is lost.
        return Collections.emptySet();
    }

    @Override
    public void setBinInfo(Set<BinRecord> binInfo) {
    }

    @Override
    public int getFailCnt() {
        return tha2Wafermap.getFailCnt();
    }

    @Override
    public void setFailCnt(int i) {
        tha2Wafermap.setFailCnt(i);
    }

    @Override
    public int getPassCnt() {
        return tha2Wafermap.getPassCnt();
    }

    @Override
    public void setPassCnt(int n) {
        tha2Wafermap.setPassCnt(n);
    }

    @Override
    public int getTotalCnt() {
        return tha2Wafermap.getTotalCnt();
    }

    @Override
    public void setTotalCnt(int totalCnt) {
        tha2Wafermap.setTotalCnt(totalCnt);
    }

    @Override
    public int getYield() {
        return tha2Wafermap.getYield();
    }

    @Override
    public void setYield(int yield) {
        tha2Wafermap.setYield(yield);
    }

    @Override
    public int getNeff() {
        return tha2Wafermap.getNeff();
    }

    @Override
    public void setNeff(int neff) {
        tha2Wafermap.setNeff(neff);
    }

    @Override
    public Flat getFlat() {
        // The Flat enum passes through as is, with none of the char decoding done by
        // Th01WafermapAdapter.getFlat.
        return tha2Wafermap.getFlat();
    }

    @Override
    public void setFlat(Flat flat) {
        tha2Wafermap.setFlat(flat);
    }

    @Override
    public int getCats() {
        // Fixed at 0. setCats ignores its argument, so this count cannot be stored.
        return 0;
    }

    @Override
    public void setCats(int cats) {
    }

    @Override
    public int getDiameter() {
        // The (int) cast narrows the map's value if it has a wider type. A floating value loses
        // its fraction toward zero (199.9 becomes 199), and a long loses any bits past int range.
        // The size, max, min and reference getters below do the same.
        return (int) tha2Wafermap.getDiameter();
    }

    @Override
    public void setMeasurementType(String measurementType) {
        // The interface's measurement type maps to the map's measure type.
        tha2Wafermap.setMeasureType(measurementType);
    }

    @Override
    public String getMeasurementType() {
        return tha2Wafermap.getMeasureType();
    }

    @Override
    public void setProberId(String proberId) {
        tha2Wafermap.setProberId(proberId);
    }

    @Override
    public String getProberId() {
        return tha2Wafermap.getProberId();
    }

    @Override
    public int getXSize() {
        return (int) tha2Wafermap.getxSize();
    }

    @Override
    public void setXSize(int xSize) {
        tha2Wafermap.setxSize(xSize);
    }

    @Override
    public int getYSize() {
        return (int) tha2Wafermap.getySize();
    }

    @Override
    public void setYSize(int ySize) {
        tha2Wafermap.setySize(ySize);
    }

    @Override
    public int getMaxX() {
        return (int) tha2Wafermap.getMaxX();
    }

    @Override
    public void setMaxX(int maxX) {
        tha2Wafermap.setMaxX(maxX);
    }

    @Override
    public int getMaxY() {
        return (int) tha2Wafermap.getMaxY();
    }

    @Override
    public void setMaxY(int maxY) {
        tha2Wafermap.setMaxY(maxY);
    }

    @Override
    public int getMinX() {
        return (int) tha2Wafermap.getMinX();
    }

    @Override
    public void setMinX(int minX) {
        tha2Wafermap.setMinX(minX);
    }

    @Override
    public int getMinY() {
        return (int) tha2Wafermap.getMinY();
    }

    @Override
    public void setMinY(int minY) {
        tha2Wafermap.setMinY(minY);
    }

    @Override
    public Integer getRefX1() {
        // The narrowed int is autoboxed, so this reference getter returns a fresh Integer and
        // never null.
        return (int) tha2Wafermap.getRefX1();
    }

    @Override
    public void setRefX1(int refX1) {
        tha2Wafermap.setRefX1(refX1);
    }

    @Override
    public Integer getRefY1() {
        return (int) tha2Wafermap.getRefY1();
    }

    @Override
    public void setRefY1(int refY1) {
        tha2Wafermap.setRefY1(refY1);
    }

    @Override
    public Integer getRefX2() {
        return (int) tha2Wafermap.getRefX2();
    }

    @Override
    public void setRefX2(int refX2) {
        tha2Wafermap.setRefX2(refX2);
    }

    @Override
    public Integer getRefY2() {
        return (int) tha2Wafermap.getRefY2();
    }

    @Override
    public void setRefY2(int refY2) {
        tha2Wafermap.setRefY2(refY2);
    }

    @Override
    public Set<Integer> getPassCategories() {
        // Pass categories and the category summary are not read from the map; both getters return
        // immutable empty collections.
        return Collections.emptySet();
    }

    @Override
    public Map<Integer, Integer> getCatSummary() {
        return Collections.emptyMap();
    }

    @Override
    public String getReserve() {
        return tha2Wafermap.getReserve();
    }

    @Override
    public Iterable<? extends IThDie> getDies() {
        // Returns the map's dies as they are, with no adapter around them, unlike
        // Th01WafermapAdapter.getDies.
        return tha2Wafermap.getDies();
    }

    @Override
    public void setDies(Iterable<? extends IThDie> dies) {
        // Iterables.transform is lazy, so the cast runs only when the view is iterated. A die that
        // is not a TestResult therefore throws ClassCastException at that point rather than here,
        // and the view reflects any later change to dies.
        Iterable<TestResult> testresults = Iterables.transform(dies, new Function<IThDie, TestResult>() {
            @Override
            public TestResult apply(IThDie thDie) {
                // only works when the dies are TestResult instances
                return (TestResult) thDie;
            }
        });
        tha2Wafermap.setDies(testresults);
    }

    @Override
    public InputStream toStream() throws IOException {
        // Serialization is delegated entirely to the map, and any IOException it raises propagates
        // unchanged.
        return tha2Wafermap.toStream();
    }
}
