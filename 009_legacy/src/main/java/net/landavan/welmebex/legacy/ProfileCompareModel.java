/*
 * Compares two player profiles mode by mode across five tier sources. compare gathers the union of
 * both profiles' game modes, takes each side's strongest tier label per mode, drops modes where
 * neither side has a valid tier, counts leads and ties, and orders rows by the stronger side's
 * score, highest first, then by mode name.
 */
package net.landavan.welmebex.legacy;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

final class ProfileCompareModel {
    /**
     * Order matters in best: when two sources give equal strength for a mode, the label from the
     * earlier source is kept.
     */
    private static final String[] SOURCES = {"mctiers", "pvptiers", "subtiers", "mcpvp", "pvphq"};
    final List<Row> rows; final int leftLeads, rightLeads, ties;
    static final class Row { final String mode, left, right; final int leftScore, rightScore; Row(String m,String l,String r){mode=m;left=l;right=r;leftScore=ProfileLookupModel.tierStrength(l);rightScore=ProfileLookupModel.tierStrength(r);} }
    private ProfileCompareModel(List<Row> rows,int l,int r,int t){this.rows=Collections.unmodifiableList(rows);leftLeads=l;rightLeads=r;ties=t;}
    /**
     * Example: a left H2 scores 26 and a right M1 scores 28, so right leads; a mode where only one
     * side has a valid label counts as a lead for that side.
     */
    static ProfileCompareModel compare(JsonObject a, JsonObject b){Set<String> modes=new TreeSet<>();collect(a,modes);collect(b,modes);List<Row> rows=new ArrayList<>();int l=0,r=0,t=0;for(String m:modes){Row row=new Row(m,best(a,m),best(b,m));if(row.leftScore==0&&row.rightScore==0)continue;rows.add(row);if(row.leftScore>row.rightScore)l++;else if(row.rightScore>row.leftScore)r++;else t++;}Collections.sort(rows,(x,y)->{int c=Integer.compare(Math.max(y.leftScore,y.rightScore),Math.max(x.leftScore,x.rightScore));return c!=0?c:x.mode.compareTo(y.mode);});return new ProfileCompareModel(rows,l,r,t);}    // pvphq falls back to the flowpvp field when the profile has no pvphq entry
    private static void collect(JsonObject p,Set<String> modes){for(String s:SOURCES){String name=("pvphq".equals(s)&&!p.has(s))?"flowpvp":s;ProfileLookupModel.collect(p,name,true,modes);} }
    private static String best(JsonObject p,String mode){String best="";int score=0;for(String s:SOURCES){String name=("pvphq".equals(s)&&!p.has(s))?"flowpvp":s;JsonObject e=ProfileLookupModel.find(p,name,mode);if(e!=null){String label=ProfileCache.tierLabel(e,s);int strength=ProfileLookupModel.tierStrength(label);if(strength>score){best=label;score=strength;}}}return best;}
}
