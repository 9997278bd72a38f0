/*
 * Record component visitor that reports each event to a Printer as text and also forwards it to an
 * optional next visitor. Annotation and type annotation visits get a nested printer from the
 * Printer and wrap the next visitor's annotation visitor in a TraceAnnotationVisitor, so the
 * annotation's values are traced too. Attribute and end events are printed before they are passed
 * on.
 */
package renbevik.asm.util;

import renbevik.asm.AnnotationVisitor;
import renbevik.asm.Attribute;
import renbevik.asm.Opcodes;
import renbevik.asm.RecordComponentVisitor;
import renbevik.asm.TypePath;

public final class TraceRecordComponentVisitor extends RecordComponentVisitor {

  /** The printer to convert the visited record component into text. */
  public final Printer printer;

  public TraceRecordComponentVisitor(final Printer printer) {
    this(null, printer);
  }

  public TraceRecordComponentVisitor(
      final RecordComponentVisitor recordComponentVisitor, final Printer printer) {
    super(/* latest api = */ Opcodes.ASM9, recordComponentVisitor);
    this.printer = printer;
  }

  @Override
  public AnnotationVisitor visitAnnotation(final String descriptor, final boolean visible) {
    // Printing comes before delegation; the returned wrapper sends the annotation's contents both
    // to the nested printer and to the next visitor's annotation visitor.
    Printer annotationPrinter = printer.visitRecordComponentAnnotation(descriptor, visible);
    return new TraceAnnotationVisitor(super.visitAnnotation(descriptor, visible), annotationPrinter);
  }

  @Override
  public AnnotationVisitor visitTypeAnnotation(
      final int typeRef, final TypePath typePath, final String descriptor, final boolean visible) {
    Printer annotationPrinter =
        printer.visitRecordComponentTypeAnnotation(typeRef, typePath, descriptor, visible);
    return new TraceAnnotationVisitor(
        super.visitTypeAnnotation(typeRef, typePath, descriptor, visible), annotationPrinter);
  }

  @Override
  public void visitAttribute(final Attribute attribute) {
    printer.visitRecordComponentAttribute(attribute);
    super.visitAttribute(attribute);
  }

  @Override
  public void visitEnd() {
    printer.visitRecordComponentEnd();
    super.visitEnd();
  }
}
