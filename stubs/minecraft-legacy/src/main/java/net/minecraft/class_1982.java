// Stand-in for the 1.8.9 chat text (intermediary class_1982): a part with its own text and style, followed by
// its appended parts when iterated.
package net.minecraft;

public interface class_1982 extends Iterable<class_1982> {
    class_1982 method_7467(class_1982 sibling);

    class_1986 method_7470();

    String method_7473();
}
