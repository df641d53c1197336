/*
 * Pairs a browser name with a ConstraintMatcher built from its constraint list, and match passes
 * the request headers to that matcher. equals and hashCode use only the name, so two browsers with
 * the same name are equal whatever their constraints.
 */
package se.jalrelin.nbs.browserhandler;

import java.util.LinkedList;

class Browser
{
    String myName;
    ConstraintMatcher myConstraints;

    public Browser( String name, LinkedList constraints ){
        myName = name;
        myConstraints = new ConstraintMatcher(constraints);
    }
    public boolean equals( Object b ){
        return ((Browser)b).getName().equals(myName);
    }
    public int hashCode(){
        return myName.hashCode();
    }
    public String getName(){
        return myName;
    }
    public boolean match( LinkedList headers ){
        return myConstraints.match(headers);
    }
}
