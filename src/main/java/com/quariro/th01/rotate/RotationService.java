package com.quariro.th01.rotate;

import com.quariro.th01.ThWafermap;

/**
 * Each method turns the map until its flat sits on the named side, so the result depends on the
 * target side only, not on where the flat starts.
 */
public interface RotationService {

    /**
     * Rotates the wafermap to be oriented with the flat to the south.
     * 
     * @param wafermap
     * @return The rotated wafermap.
     * If no rotation is required, the same instance is returned.
     */
    ThWafermap rotateSouth(ThWafermap wafermap);

    /**
     * Rotates the wafermap to be oriented with the flat to the east.
     * 
     * @param wafermap
     * @return The rotated wafermap.
     * If no rotation is required, the same instance is returned.
     */
    ThWafermap rotateEast(ThWafermap wafermap);

    /**
     * Rotates the wafermap to be oriented with the flat to the west.
     * 
     * @param wafermap
     * @return The rotated wafermap.
     * If no rotation is required, the same instance is returned.
     */
    ThWafermap rotateWest(ThWafermap wafermap);

    /**
     * Rotates the wafermap to be oriented with the flat to the north.
     * 
     * @param wafermap
     * @return The rotated wafermap.
     * If no rotation is required, the same instance is returned.
     */
    ThWafermap rotateNorth(ThWafermap wafermap);
}
