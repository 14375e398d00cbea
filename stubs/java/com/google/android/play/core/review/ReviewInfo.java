package com.google.android.play.core.review;

/**
 * Stand-in for Play's in-app review information, which only the review flow reads.
 */
public class ReviewInfo {
}
