/*
 * Holds one node of a tree: tag values, flags, offsets, lengths, an optional BouncyCastle
 * DERObject, a parent link and a list of children. The class only stores values that other code
 * sets. Its only logic is the child list, which is created on first use so callers can add
 * children without a null check.
 */
package it.ralvanex.ca.ber;

import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.asn1.DERObject;

public class BerObjectPointer 
{

    private int tag;
    private int tagNo;
    private boolean complex;
    private boolean cont;
    private int contindex;
    private boolean undeflen;
    private int classtype;
    private DERObject obj;
    private long startoffset;
    private long endoffset;
    private long length;
    private int headerlength;
    /**
     * Stays null until setParent is called, so a node built without a parent has no upward link.
     */
    private BerObjectPointer parent = null;
    /**
     * Null until getChilds or setChilds is called; getChilds replaces a null with an empty list.
     */
    private List<BerObjectPointer> childs;
    private String externalfilevalue;
    /**
     * Starts false, like every boolean field here, until a caller sets it.
     */
    private boolean change;
    
    public int getTagNo() {
        return tagNo;
    }

    public void setTagNo(int tagNo) {
        this.tagNo = tagNo;
    }

    public int getHeaderlength() {
        return headerlength;
    }

    public void setHeaderlength(int headerlength) {
        this.headerlength = headerlength;
    }
    
    

    public boolean isChange() {
        return change;
    }

    public void setChange(boolean change) {
        this.change = change;
    }
    
    

    public String getExternalfilevalue() {
        return externalfilevalue;
    }

    public void setExternalfilevalue(String externalfilevalue) {
        this.externalfilevalue = externalfilevalue;
    }

    public BerObjectPointer getParent() {
        return parent;
    }

    public void setParent(BerObjectPointer parent) {
        this.parent = parent;
    }

    /**
     * Returns the live list, so adding to it changes this node. It never returns null, even after
     * setChilds(null).
     */
    public List<BerObjectPointer> getChilds() {
        if(childs == null)
            childs = new ArrayList<BerObjectPointer>();
        return childs;
    }

    /**
     * Takes a raw List, so element types are not checked here. The list is stored as given, not
     * copied.
     */
    public void setChilds(List childs) {
        this.childs = childs;
    }

    public long getEndoffset() {
        return endoffset;
    }

    public void setEndoffset(long endoffset) {
        this.endoffset = endoffset;
    }

    public long getLength() {
        return length;
    }

    public void setLength(long length) {
        this.length = length;
    }

    public long getStartoffset() {
        return startoffset;
    }

    public void setStartoffset(long startoffset) {
        this.startoffset = startoffset;
    }

    public int getClasstype() {
        return classtype;
    }

    public void setClasstype(int classtype) {
        this.classtype = classtype;
    }

    public boolean isComplex() {
        return complex;
    }

    public void setComplex(boolean complex) {
        this.complex = complex;
    }

    public boolean isCont() {
        return cont;
    }

    public void setCont(boolean cont) {
        this.cont = cont;
    }

    public int getContindex() {
        return contindex;
    }

    public void setContindex(int contindex) {
        this.contindex = contindex;
    }

    public DERObject getObj() {
        return obj;
    }

    public void setObj(DERObject obj) {
        this.obj = obj;
    }

    public int getTag() {
        return tag;
    }

    public void setTag(int tag) {
        this.tag = tag;
    }

    public boolean isUndeflen() {
        return undeflen;
    }

    public void setUndeflen(boolean undeflen) {
        this.undeflen = undeflen;
    }  
}
