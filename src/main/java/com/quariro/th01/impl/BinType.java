package com.quariro.th01.impl;

/**
 * Bin type is distinction of good/rejects/repairs of a bin code.
 * 
 *
 */
public enum BinType {
    
    /** Passing result */
    Pass,
    
    /** Failing result */
    Fail,
    
    /** Repair result */
    Repair;
    
    /**
     * Obtains respective value from enumerated values.
     * 
     * @param c
     * @return 
     */
    public static BinType valueOf(char c) {
        // Only P and R, in either case, are recognised; every other character, including 'F', maps
        // to Fail.
        BinType result;
        switch (c){            
            case 'P': case 'p': result = BinType.Pass; break;
            case 'R': case 'r': result = BinType.Repair; break;
            default: result = BinType.Fail;
        }
        return result;
    }
    
    /**
     * Gives corresponding character value of BinType.
     * 
     * @param type
     * @return 
     */
    public static char toChar(BinType type){
        // Any type other than Pass or Repair, including null, maps to 'F', so valueOf(toChar(t))
        // gives back t for every non-null t.
        char result='F';
        if (type == BinType.Pass) result='P';
        else if (type == BinType.Repair) result='R'; 
        return result;
    }
}
