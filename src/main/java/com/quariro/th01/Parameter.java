/*
 * Holds one die's parametric value with a data type fixed at construction, while the header
 * definition is filled in afterwards through setters. Every definition field stays null until its
 * setter is called. Setters keep the given tuples and sets by reference, without copying them.
 */
package com.quariro.th01;

import com.quariro.th01.impl.Validation;
import com.quariro.th01.impl.util.Tuple;

import java.util.Set;

/**
 * One parametric test result of a THA2 die: its value and data type, together with the
 * definition the flexible header gives for the parameter (name, unit, limits, validations,
 * target, evaluation criterium and specific properties). Limits are (lower, upper) pairs; a
 * definition that the map does not have stays null.
 */
public class Parameter<T> {

    /**
     * Value and type are final. T is whatever the reader chose, for example a Double for NUMERICAL
     * and a String for STRING in the THA2 tests.
     */
    private final T value;
    private final DataType type;

    private String name;
    private String unit;
    /**
     * A screen limit read as 0.5 to 1.5 is the tuple (0.5, 1.5). Tuple equality compares both
     * ends, so limits can be checked with equals.
     */
    private Tuple<Double, Double> screenLimit;
    private Tuple<Double, Double> controlLimit;
    private Tuple<Double, Double> toleranceLimit;
    private Tuple<Double, Double> warningLimit;
    /**
     * Each validation and each specific property appears at most once because both are held as
     * sets.
     */
    private Set<Validation> validations;
    /**
     * Boxed types let target and evaluationCriterium tell an undefined value apart from zero.
     */
    private Double target;
    private Byte evaluationCriterium;
    private Set<SpecificParameterProperty> specificParameterProperty;

    public Parameter(T value, DataType type) {
        this.value = value;
        this.type = type;
    }

    public T getValue() {
        return value;
    }

    public DataType getType() {
        return type;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public Tuple<Double, Double> getScreenLimit() {
        return screenLimit;
    }

    public void setScreenLimit(Tuple<Double, Double> screenLimit) {
        this.screenLimit = screenLimit;
    }

    public Tuple<Double, Double> getControlLimit() {
        return controlLimit;
    }

    public void setControlLimit(Tuple<Double, Double> controlLimit) {
        this.controlLimit = controlLimit;
    }

    public Tuple<Double, Double> getToleranceLimit() {
        return toleranceLimit;
    }

    public void setToleranceLimit(Tuple<Double, Double> toleranceLimit) {
        this.toleranceLimit = toleranceLimit;
    }

    public Tuple<Double, Double> getWarningLimit() {
        return warningLimit;
    }

    public void setWarningLimit(Tuple<Double, Double> warningLimit) {
        this.warningLimit = warningLimit;
    }

    public Set<Validation> getValidations() {
        return validations;
    }

    public void setValidations(Set<Validation> validations) {
        this.validations = validations;
    }

    public Double getTarget() {
        return target;
    }

    public void setTarget(Double target) {
        this.target = target;
    }

    public Byte getEvaluationCriterium() {
        return evaluationCriterium;
    }

    public void setEvaluationCriterium(Byte evaluationCriterium) {
        this.evaluationCriterium = evaluationCriterium;
    }

    public Set<SpecificParameterProperty> getSpecificParameterProperty() {
        return specificParameterProperty;
    }

    public void setSpecificParameterProperty(Set<SpecificParameterProperty> specificParameterProperty) {
        this.specificParameterProperty = specificParameterProperty;
    }
}
