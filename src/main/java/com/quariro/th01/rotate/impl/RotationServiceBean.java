/*
 * Implements the four rotations by turning the given TH01 map right one step at a time until its
 * flat code equals the target direction's code. Each method returns the instance it was given,
 * turned or not, and a Th01Exception from reading or turning the map is rethrown as
 * RotationException.
 */
package com.quariro.th01.rotate.impl;

import com.quariro.th01.ThWafermap;
import com.quariro.th01.exception.Th01Exception;
import com.quariro.th01.rotate.RotationService;

import org.perf4j.aop.Profiled;

public class RotationServiceBean implements RotationService {

    /**
     * Target flat codes as compared with getFlat(); east is matched by 'O'.
     */
    private static enum Rotation {
        South('S'), East('O'), West('W'), North('N');

        private char code;

        Rotation(char code) {
            this.code = code;
        }

        public char getCode() {
            return code;
        }
    }

    @Override
    @Profiled
    public ThWafermap rotateSouth(ThWafermap wafermap) {
        return rotateTo(wafermap, Rotation.South);
    }

    @Override
    @Profiled
    public ThWafermap rotateEast(ThWafermap wafermap) {
        return rotateTo(wafermap, Rotation.East);
    }

    @Override
    @Profiled
    public ThWafermap rotateWest(ThWafermap wafermap) {
        return rotateTo(wafermap, Rotation.West);
    }

    @Override
    @Profiled
    public ThWafermap rotateNorth(ThWafermap wafermap) {
        return rotateTo(wafermap, Rotation.North);
    }

    /**
     * rotateRight changes the map in place, so the loop condition re-reads the flat after each
     * step; a map already at the target needs no turn.
     */
    private ThWafermap rotateTo( ThWafermap wmap, Rotation flatTo ) {
        try {
            while( wmap.getFlat() != flatTo.getCode() ) wmap.rotateRight();
            return wmap;
        } catch( Th01Exception e ) {
            throw new RotationException( wmap, e );
        }
    }
}
