package com.b.chart;

/**
 * Type of QuoteManager's controller field, which nothing uses yet.
 */
public class QuoteController {
}
