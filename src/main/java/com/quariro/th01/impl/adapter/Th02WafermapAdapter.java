/*
 * Extends the Th01 adapter so that the inherited accessors keep driving the base fields of a
 * Th02Wafermap. The comment, dummy-XY, getEhi/getUsi map and bin-info accessors, left inert in
 * AbstractWafermapAdapter, are forwarded to the map's extended header, which is fetched with
 * getExtendedHeader() on every call.
 */
package com.quariro.th01.impl.adapter;

import com.quariro.th01.impl.BinRecord;
import com.quariro.th01.impl.Th02Wafermap;

import java.util.Map;
import java.util.Set;

/**
 * Adapter for the Th02Wafermap class.
 */
public class Th02WafermapAdapter extends Th01WafermapAdapter {
    /**
     * This is the same object the superclass holds as its ThWafermap, kept here with its
     * Th02Wafermap type so getExtendedHeader() is reachable.
     */
    private final Th02Wafermap w;

    public Th02WafermapAdapter(Th02Wafermap w) {
        super(w);
        this.w = w;
    }

    @Override
    public void setComment(String comment) {
        w.getExtendedHeader().setComment(comment);
    }

    @Override
    public String getComment() {
        return w.getExtendedHeader().getComment();
    }

    @Override
    public boolean isDummyXY() {
        return w.getExtendedHeader().isDummyXY();
    }

    @Override
    public void setDummyXY(boolean dummyXY) {
        w.getExtendedHeader().setDummyXY(dummyXY);
    }

    @Override
    public Map<String, String> getEhi() {
        return w.getExtendedHeader().getEhi();
    }

    @Override
    public void setEhi(Map<String, String> ehi) {
        w.getExtendedHeader().setEhi(ehi);
    }

    @Override
    public Map<String, String> getUsi() {
        return w.getExtendedHeader().getUsi();
    }

    @Override
    public void setUsi(Map<String, String> usi) {
        w.getExtendedHeader().setUsi(usi);
    }

    @Override
    public Set<BinRecord> getBinInfo() {
        return w.getExtendedHeader().getBinInfo();
    }

    @Override
    public void setBinInfo(Set<BinRecord> binRecord) {
        w.getExtendedHeader().setBinInfo(binRecord);
    }
}
