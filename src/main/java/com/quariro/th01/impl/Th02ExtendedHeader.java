package com.quariro.th01.impl;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * TH version 2 extended header
 *
 */
public class Th02ExtendedHeader {

    /**
     * The defaults are an empty comment, false flags and empty mutable collections, so a fresh
     * header has no nulls. The setters can still store null, and equals and hashCode guard against
     * that.
     */
    private String comment = "";
    private boolean dummyXY = false;
    private boolean particleMap = false;
    
    /** defined a comment about prober/tester informations */
    private Map<String, String> ehi = new HashMap<String, String>();    
    /** Defines lot specific information */
    private Map<String, String> usi = new HashMap<String, String>();    
    /** bin information */
    private Set<BinRecord> binInfo = new HashSet<BinRecord>();    
    
    /**
     * Defines a comment about prober/tester informations
    *  e.g. "Prober = AICS-1460", "Tester = ASL-101.2"
     * @return Comment string
     */
    public String getComment() {
        return comment;
    }
    
    public void setComment(String comment) {
        this.comment = comment;
    }

    /**
     * Specifies whether only bins are to be interpreted or whether only bins
     * with the corresponding coordinates are to be processed.
     * @return 
     */
    public boolean isDummyXY() {
        return dummyXY;
    }
    
    public void setDummyXY(boolean dummyXY) {
        this.dummyXY = dummyXY;
    }
    
    /**
     * Specifies whether only bins or  particles(= ASCII characters) are to be interpreted.
     * @return 
     */
    public boolean isParticleMap() {
        return particleMap;
    }
    
    public void setParticleMap(boolean particleMap) {
        this.particleMap = particleMap;
    }
    
    /**
     * Defines a prober/tester informations.
     * @return 
     */
    public Map<String, String> getEhi() {
        // The live map is returned, so changes made by callers alter this header and its hash
        // code.
        return ehi;
    }
    
    public void setEhi(Map<String, String> ehi) {
        // The map is stored by reference and not copied, so the caller keeps sharing it with this
        // header.
        this.ehi = ehi;
    }
    
    /**
     ** Defines lot specific information.
     * 
     * @return 
     */
    public Map<String, String> getUsi() {
        return usi;
    }
    
    public void setUsi(Map<String, String> usi) {
        this.usi = usi;
    }
    
    /**
     * Specifies a bin information.
     * @return 
     */
    public Set<BinRecord> getBinInfo() {
        // This is the live set. Changing a BinRecord's fields while it is inside the set can break
        // HashSet lookups if BinRecord hashes by value.
        return binInfo;
    }
    
    public void setBinInfo(Set<BinRecord> binInfo) {
        this.binInfo = binInfo;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Th02ExtendedHeader that = (Th02ExtendedHeader) o;

        if (dummyXY != that.dummyXY) return false;
        if (particleMap != that.particleMap) return false;
        // All six fields take part in equality, in step with hashCode. A field added later must go
        // into both methods.
        if (binInfo != null ? !binInfo.equals(that.binInfo) : that.binInfo != null) return false;
        if (comment != null ? !comment.equals(that.comment) : that.comment != null) return false;
        if (ehi != null ? !ehi.equals(that.ehi) : that.ehi != null) return false;
        if (usi != null ? !usi.equals(that.usi) : that.usi != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = comment != null ? comment.hashCode() : 0;
        result = 31 * result + (dummyXY ? 1 : 0);
        result = 31 * result + (particleMap ? 1 : 0);
        result = 31 * result + (ehi != null ? ehi.hashCode() : 0);
        result = 31 * result + (usi != null ? usi.hashCode() : 0);
        result = 31 * result + (binInfo != null ? binInfo.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "Th02ExtendedHeader{" +
                "comment='" + comment + '\'' +
                ", dummyXY=" + dummyXY +
                ", particleMap=" + particleMap +
                ", ehi=" + ehi +
                ", usi=" + usi +
                ", binInfo=" + binInfo +
                '}';
    }
}
