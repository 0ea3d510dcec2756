package com.quariro.th01;

import com.quariro.th01.impl.BinRecord;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Map;
import java.util.Set;

/**
 * Representation of a standard TH wafermap file.
 *
 */
public interface IThWafermap {

    /**
     *
     * @return The type of wafermap, e.g.: TH01, TH02, THA1, THA2...
     */
    String getMapId();

    /**
     *
     * @return The version of wafermap
     */
    String getVersion();


    /**
     * Should return wafer LOT-ID.
     *
     * @return Wafer LOT-ID.
     */
    String getLotId();

    /**
     * Version strings recognised by the IThDie factory method; the comparison is exact and
     * case-sensitive.
     */
    void setLotId(String lotId);

    /**
     * @return Our wafer ID (own numbering)
     */
    int getWaferId();

    /**
     * The wafer ID is set as a byte but read back as an int, so values outside -128..127 cannot be
     * stored.
     */
    void setWaferId(byte waferId);

    /**
     * Test date
     * @return Test date
     */
    Date getDate();

    void setDate(Date date);

    void setDeviceId(String deviceId);

    /**
     *
     * @return Name of the product, device
     */
    String getDeviceId();

    void setComment(String comment);

    /**
     *
     * @return The comment string
     */
    String getComment();

    /**
     *
     * @return A boolean value indicating whether X/Y coordinate locations are mapped to theirs real vaules.
     */
    boolean isDummyXY();

    void setDummyXY(boolean dummyXY);

    Map<String, String> getEhi();

    void setEhi(Map<String, String> ehi);

    /**
     *
     * @return Unformatted strings which designate additional
     * wafer lot information like Process identification ( route card)
     *
     */
    Map<String, String> getUsi();

    void setUsi(Map<String, String> usi);

    /**
     *
     * @return The number of repetitions
     */
    int getRepeatCnt();

    /**
     * Takes an Integer while the getter returns an int, so a null set here can fail on a later
     * read when it is unboxed.
     */
    void setRepeatCnt(Integer repeatCnt);

    /**
     *
     * @return GDS-Program Name (abbreviated)
     */
    String getProgId();

    void setProgId(String progId);

    /**
     *
     * @return GDS-Product Name (abbreviated)
     */
    String getProductId();

    void setProductId(String productId);

    Set<BinRecord> getBinInfo();

    void setBinInfo(Set<BinRecord> binInfo);

    /**
     *
     * @return The sum of all bad chips
     */
    int getFailCnt();

    void setFailCnt(int failCnt);

    /**
     *
     * @return The sum of all good chips
     */
    int getPassCnt();

    void setPassCnt(int passCnt);

    /**
     *
     * @return The sum of all tested chips (bad + good)
     */
    int getTotalCnt();

    void setTotalCnt(int totalCnt);

    /**
     *
     * @return <i>(passCnt / totalCnt)</i>
     */
    int getYield();

    /**
     * The yield is an int, so any fraction of passCnt / totalCnt is lost unless the implementor
     * scales it.
     */
    void setYield(int yield);

    int getNeff();

    void setNeff(int neff);

    Flat getFlat();

    void setFlat(Flat flat);

    /**
     *
     * @return The total number of orthogonal categories
     */
    int getCats();

    void setCats(int cats);

    int getDiameter();

    void setMeasurementType(String measurementType);

    String getMeasurementType();

    void setProberId(String proberId);

    String getProberId();

    int getXSize();

    void setXSize(int xSize);

    int getYSize();

    void setYSize(int ySize);

    int getMaxX();

    void setMaxX(int maxX);

    int getMaxY();

    void setMaxY(int maxY);

    int getMinX();

    void setMinX(int minX);

    int getMinY();

    void setMinY(int minY);

    Integer getRefX1();

    /**
     * The reference points are set from int but read as Integer, so a null from the getters means
     * the value was never set.
     */
    void setRefX1(int refX1);

    Integer getRefY1();

    void setRefY1(int refY1);

    Integer getRefX2();

    void setRefX2(int refX2);

    Integer getRefY2();

    void setRefY2(int refY2);


    Set<Integer> getPassCategories();

    Map<Integer, Integer> getCatSummary();


    String getReserve();

    Iterable<? extends IThDie> getDies();

    /**
     * Dies are passed as a generic Iterable, so they may be iterated only once if the caller
     * supplies a one-shot iterable.
     */
    void setDies(Iterable<? extends IThDie> dies);

    /**
     * Serialises the whole map; an IOException reports a failure to produce the stream.
     */
    public abstract InputStream toStream() throws IOException;

}
