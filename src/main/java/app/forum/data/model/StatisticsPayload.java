/*
 * Plain data holder; Number fields accept any numeric type and allow null, which a primitive field
 * could not.
 */
package app.forum.data.model;

/**
 * A forum's statistics as its server counts them; a counter the server does not keep is null.
 */
public class StatisticsPayload {
    public Number totalThreads;
    public Number totalPosts;
    public Number totalMembers;
    public Number activeMembers;
    public Number totalOnline;
    public Number guestOnline;
}
