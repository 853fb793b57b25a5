// A rover: scans from the base for resources of its own type, fetches them,
// deposits them on the base, and goes on until a scan finds none.

pos(0, 0).      // where the rover is, relative to the base it starts on
carrying(0).

!start.

+!start
   <- rover.ia.check_config(Capacity, Range, Type);
      +config(Capacity, Range, Type);
      !work.

+!work : config(_, Range, Type)
   <- scan(Range);
      !fetch(Type).

+!fetch(Type) : resource_found(Type, _, X, Y)
   <- !go(X, Y);
      !collect;
      !go(0, 0);
      !unload;
      rover.ia.clear_movement_log;
      !work.
+!fetch(Type) <- .print("No ", Type, " left in sight: done").

+!go(X, Y) : pos(X, Y).
+!go(X, Y) : pos(PX, PY)
   <- move(X - PX, Y - PY);
      -+pos(X, Y).

// something is in the way: step aside, then go on
-!go(X, Y) : obstructed(TX, TY, _, _) & pos(PX, PY)
   <- -+pos(PX + TX, PY + TY);
      .random(R);
      .nth(math.floor(R * 4), [[1, 0], [0, 1], [-1, 0], [0, -1]], [SX, SY]);
      !go(PX + TX + SX, PY + TY + SY);
      !go(X, Y).

+!collect : config(Capacity, _, Type) & carrying(N) & N < Capacity
   <- collect(Type);
      -+carrying(N + 1);
      !collect.
+!collect.
// nothing more to take here: go back with what the rover carries
-!collect.

+!unload : carrying(N) & N > 0
   <- deposit;
      -+carrying(N - 1);
      !unload.
+!unload.

+invalid_action(Action, Cause) <- .print("Invalid action ", Action, ": ", Cause).

+insufficient_energy(Action)
   <- .print("Not enough energy to ", Action, ": stopping");
      .drop_all_intentions.
