/*
 * Calls the .substring internal action directly, with a fresh Unifier and no agent. Its result is
 * rendered as a list of bindings, so each manual example compares as one string.
 */
package test;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import jason.asSemantics.Unifier;
import jason.asSyntax.ASSyntax;
import jason.stdlib.substring;

import org.junit.Assert;
import org.junit.Test;

/**
 * The project's .substring gives what its @Manual examples say.
 */
public class SubstringTest
{
    // every solution of .substring(args), as its bindings
    @SuppressWarnings("unchecked")
    static String solutions(String args) throws Exception {
        Unifier un = new Unifier();
        // Parsing a whole substring(...) structure turns the argument text into terms.
        Object result = substring.create().execute(null, un, ASSyntax.parseStructure("substring(" + args + ")").getTermsArray());
        // A true result yields the unifier's bindings as a single solution, and false yields an
        // empty list.
        if (result instanceof Boolean)
            return (Boolean) result ? "[" + un + "]" : "[]";
        List<Unifier> found = new ArrayList<>();
        ((Iterator<Unifier>) result).forEachRemaining(found::add);
        return found.toString();
    }

    @Test public void theManualExamples() throws Exception {
        Assert.assertEquals("[]", solutions("\"b\",\"aaa\""));
        Assert.assertEquals("[]", solutions("\"b\",\"aaa\",X"));
        Assert.assertEquals("[{}]", solutions("\"a\",\"bbacc\""));
        Assert.assertEquals("[{X=0}, {X=3}, {X=6}]", solutions("\"a\",\"abbacca\",X"));
        Assert.assertEquals("[]", solutions("\"a\",\"bbacc\",0"));
        // Non-string terms match by their text, and "a(10)" starts at index 5 of "b(t1,a(10))".
        Assert.assertEquals("[{X=5}]", solutions("a(10),b(t1,a(10)),X"));
        Assert.assertEquals("[{X=6}]", solutions("a(10),b(\"t1,a(10),kk\"),X"));
        // In "a(10,20)" the text from index 5 to the end is "20)".
        Assert.assertEquals("[{R=\"20)\"}]", solutions("a(10,20),R,5"));
        // The end index 7 is exclusive, so the result is "20".
        Assert.assertEquals("[{R=\"20\"}]", solutions("a(10,20),R,5,7"));
        // a bound position may match a later occurrence
        Assert.assertEquals("[{}]", solutions("\"a\",\"abbacca\",3"));
    }
}

// EOF
