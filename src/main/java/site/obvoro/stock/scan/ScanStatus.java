/*
 * Enumerates five stock-preparation states; ordinals follow declaration order.
 */
package site.obvoro.stock.scan;

public enum ScanStatus {
    不需备货,
    待备货,
    备货中,
    备货完成,
    备货结案,
}
