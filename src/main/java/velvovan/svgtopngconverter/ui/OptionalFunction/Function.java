/*
 * One-argument function mapping a T to an S.
 */
package velvovan.svgtopngconverter.ui.OptionalFunction;

public interface Function<T, S> {
    S apply(T t);
}
