package rover.ia;

import jason.asSemantics.DefaultInternalAction;
import jason.asSemantics.TransitionSystem;
import jason.asSemantics.Unifier;
import jason.asSyntax.Term;

/** clears the movement map recorded for this agent.
*/
public class clear_movement_log extends DefaultInternalAction
{
  @Override
  public Object execute(TransitionSystem ts, Unifier un, Term[] args) throws Exception
  {
    // The movement map is kept per agent name, so only this agent's record is cleared.
    MapBuilder.getInstance(ts.getUserAgArch().getAgName()).clearMap();
    // Always succeeds.
    return true;
  }
}

// EOF
