/*
 * One-argument action that consumes a T and returns nothing.
 */
package velvovan.svgtopngconverter.ui.OptionalFunction;

@SuppressWarnings("unused")
public interface UnitFunction<T> {
    void apply(T t);
}
