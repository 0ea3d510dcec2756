package com.quariro.th01;

/**
 * A special parameter definition property enumerated value.
 *
 */
public enum SpecificParameterProperty {

    /**
     * The parameter is a parameter of the control process controlling the PCM
     */
    PCM_TEST_CONTROL_PARAMETER,

    /**
     * The parameter field is a customer required parameter (CRE).
     */
    CUSTOMER_REQUIRED,

    /**
     * The parameter is an important parameter for Automotive.<br/>
     * It may be standing in Customer Required Document because of the
     * customer's demand or a performance test result.
     */
    IMPORTANT_AUTOMOTIVE


}
