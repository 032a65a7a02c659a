package com.ellatro.cardagent;

/**
 * The card agent. The crypto classes use its name as their log tag.
 */
public final class CardAgent {
}
