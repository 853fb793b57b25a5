package rover.ia;

import jason.asSemantics.DefaultInternalAction;
import jason.asSemantics.TransitionSystem;
import jason.asSemantics.Unifier;
import jason.asSyntax.NumberTerm;
import jason.asSyntax.NumberTermImpl;
import jason.asSyntax.StringTerm;
import jason.asSyntax.StringTermImpl;
import jason.asSyntax.Term;

import rover.RoverWorld;

/** checks the internal rover configuration for matching the belief base values
* and returns true if config was ok
* usage: rover.ia.check_config(Cap,Range,Pref)
*/
public class check_config extends DefaultInternalAction
{
    @Override
    public Object execute(TransitionSystem ts, Unifier un, Term[] args) throws Exception
    {
        // All three settings are looked up by this agent's name. An unbound argument receives the
        // configured value, and a bound one must match it exactly.
        NumberTerm cap = new NumberTermImpl( RoverWorld.getMaxCapacity( ts.getUserAgArch().getAgName() ) );
        NumberTerm range = new NumberTermImpl( RoverWorld.getMaxScanRange( ts.getUserAgArch().getAgName() ) );
        StringTerm resc = new StringTermImpl( RoverWorld.getResourcePref( ts.getUserAgArch().getAgName() ) );

        // Arguments are checked in order as capacity, range, then preference. The && stops at the
        // first mismatch, so later arguments are then left unchecked.
        return un.unifies( cap , args[0] ) && un.unifies( range, args[1] ) && un.unifies( resc, args[2] );
    }
}

// EOF
