/*
 * Text block type with no members, held by reference in Spruchteil's lists.
 */
package asit.bescheid;

public class TextBlock {
}
