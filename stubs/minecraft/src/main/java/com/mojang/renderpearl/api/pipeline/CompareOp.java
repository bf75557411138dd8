// Stand-in for the render API's CompareOp: depth test comparisons.
package com.mojang.renderpearl.api.pipeline;

public enum CompareOp {
    GREATER_THAN_OR_EQUAL
}
