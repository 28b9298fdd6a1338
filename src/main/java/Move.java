/**
 * One move: the square it leaves, the square it lands on, and the square it jumps over or -1.
 */
final class Move {
    
    int from;
    int to;
    int jumped;
}
