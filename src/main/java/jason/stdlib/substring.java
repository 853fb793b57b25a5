/*
 * Prolog-style internal action that tests whether the text of one term occurs inside another, cuts
 * a slice out of a term's text by position, or enumerates match positions on backtracking. Each
 * argument is read as its raw characters when it is a string term and as its printed form
 * otherwise, so a(10) is searched as "a(10)". Two arguments give a plain boolean. A ground number
 * third argument with an unbound second argument binds that variable to a slice. Every other call
 * returns a lazy iterator of unifiers, one per occurrence whose index unifies with the third
 * argument.
 */
package jason.stdlib;

import jason.asSemantics.DefaultInternalAction;
import jason.asSemantics.InternalAction;
import jason.asSemantics.TransitionSystem;
import jason.asSemantics.Unifier;
import jason.asSyntax.NumberTerm;
import jason.asSyntax.NumberTermImpl;
import jason.asSyntax.StringTerm;
import jason.asSyntax.StringTermImpl;
import jason.asSyntax.Term;

import java.util.Iterator;

@Manual(
		literal=".substring(substring,string[,begin,end])",
        hint="checks if a string is sub-string of another",
		argsHint={"the substring to be checked","the string where the substring may occurs",
                  "the initial position of the string where the sub-string occurs [optional]",
                  "the last position of the string where the sub-string occurs [optional]"},
		argsType={"term","term","integer","integer"},
        examples={".substring(\"b\",\"aaa\"): false",".substring(\"b\",\"aaa\",X): false",
                  ".substring(\"a\",\"bbacc\"): true",".substring(\"a\",\"abbacca\",X): true and X unifies with 0, 3, and 6",
                  ".substring(\"a\",\"bbacc\",0): false",".substring(a(10),b(t1,a(10)),X): true and X unifies with 5",
                  ".substring(a(10),b(\"t1,a(10),kk\"),X): true and X unifies with 6",
                  ".substring(a(10,20),R,5): true and R unifies with \"20)\"",
                  ".substring(a(10,20),R,5,7): true and R unifies with \"20\""
        },
        seeAlso={"jason.stdlib.concat","jason.stdlib.delete","jason.stdlib.length","jason.stdlib.reverse"}
)
public class substring extends DefaultInternalAction {

	private static InternalAction singleton = null;
	// Lazily builds one shared instance and hands the same object back on every later call.
	public static InternalAction create() { 
        if (singleton == null)
            singleton = new substring();
        return singleton;
    }

	@Override public int getMinArgs()       { return 2; }
	@Override public int getMaxArgs()       { return 4; }

	@Override
	public Object execute(final TransitionSystem ts, final Unifier un, Term[] args) throws Exception {
		// Rejects calls whose argument count falls outside the 2 to 4 range declared above.
		checkArguments(args);

        String sub; // get substring to be searched
        if(args[0].isString())
            sub = ((StringTerm)args[0]).getString();
        else sub = args[0].toString(); // any term is also a substring
            
        String text; // get the full text
        if(args[1].isString())
            text = ((StringTerm)args[1]).getString();
        else text = args[1].toString();

        if(args.length == 2) { // substring(12,"bbccddseff")
            return text.indexOf(sub) >= 0;
        }
        // Slicing mode, where the text read from args[1] plays no part because that argument is a
        // variable: for sub "a(10,20)", start 5 gives "20)" and end 7 gives "20".
        if (args[2].isGround() && args[2].isNumeric() && args[1].isVar()) { // by position .susbtring("a","abc",1)
            int start = (int)((NumberTerm)args[2]).solve();
            int end = sub.length();
            if (args.length == 4 && args[3].isNumeric()) {
                // A non-numeric fourth argument is ignored, and the end stays at the length of the
                // first argument.
                end = (int)((NumberTerm)args[3]).solve();
            }
            return un.unifies(args[1],new StringTermImpl( sub.substring(start, end)));
        }
        
        return new Iterator<Unifier>() { // by backtracking all ocorrences .susbtring("a","abc",X)
            Unifier c = null;
            int pos = 0;
            
            @Override
            public boolean hasNext() {
                if (c == null)
                    find();
                return c != null;
            }

            @Override
            public Unifier next() {
                if (c == null)
                    find();
                // The next solution is fetched before the current one is returned, so hasNext
                // stays accurate.
                Unifier b = c;
                find();
                return b;
            }

            void find() {
                // Occurrences whose position does not unify with the third argument are skipped.
                while (pos < text.length()) {
                    // Searching again from pos after pos++ lets occurrences overlap, so "aa" in
                    // "aaa" yields 0 and 1.
                    pos = text.indexOf(sub, pos);
                    if (pos >= 0) {
                        // Each candidate works on a clone, so a failed or returned binding never
                        // touches the caller's unifier.
                        c = un.clone();
                        boolean unified = c.unifiesNoUndo(args[2], new NumberTermImpl(pos));
                        pos++;
                        if (unified)
                            return;
                        continue;
                    }
                    // With no further match, jumping to the end stops the loop and leaves c null,
                    // which marks exhaustion.
                    pos = text.length();
                }
                c = null;
            }
            
            @Override
            public void remove() {
            }
            
        };
	}
}
