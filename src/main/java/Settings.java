/**
 * Declares no members, and no shown code refers to it.
 */
public final class Settings
{
}
