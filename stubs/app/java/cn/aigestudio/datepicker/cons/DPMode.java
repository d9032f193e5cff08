/*
 * Stand-in for the DPMode enum of the cn.aigestudio.datepicker library (not served by any
 * registry). Only the single-pick mode the app sets is here.
 */
package cn.aigestudio.datepicker.cons;

public enum DPMode {
    SINGLE
}
