/*
 * Assembles menu bytecode into a growing byte buffer. Each builder method appends one opcode byte
 * and its operands in little-endian order, then returns this so calls can be chained. when()
 * assembles its body in a separate Asm and writes it after the conditions, behind a length field,
 * so blocks can nest.
 */
import java.util.function.Consumer;

/**
 * Writes CupScreen's bytecode: one method per opcode, operands as MenuScript encodes them.
 * Conditions for when(): key(bit), and compare codes 66 ==, 67 !=, 68 >, 69 <, 70 >= (eq, ne, gt,
 * lt, ge; others through compare).
 */
final class Asm {

  final DataWriter.Bytes out = new DataWriter.Bytes();

  static int lit(int v) {
    return MenuScript.literal(v);
  }

  static int var(int i) {
    return MenuScript.var(i);
  }

  /**
   * vars[vars[i]].
   */
  static int deref(int i) {
    // The low two bits tag the operand kind: 3 here, 0 from op and 2 from setAt, so deref(5) gives
    // 5 << 2 | 3 = 23.
    return i << 2 | 3;
  }

  byte[] bytes() {
    return out.toByteArray();
  }

  Asm show(int... nodes) {
    // Each node becomes its own three-byte instruction: opcode 0, then the literal as u16le.
    for (int node : nodes) out.u8(0).u16le(lit(node));
    return this;
  }

  Asm hide(int... nodes) {
    for (int node : nodes) out.u8(2).u16le(lit(node));
    return this;
  }

  Asm hideAll() {
    out.u8(3);
    return this;
  }

  Asm move(int node, int position) {
    // The position is written as a four-byte little-endian value, low half first.
    out.u8(5).u16le(lit(node)).s32le(position);
    return this;
  }

  Asm record(int node, int value) {
    out.u8(7).u16le(lit(node)).u16le(value);
    return this;
  }

  Asm call(int script) {
    out.u8(16).u8(script);
    return this;
  }

  Asm page(int page) {
    out.u8(18).u8(page);
    return this;
  }

  Asm set(int variable, int value) {
    return op(20, variable, value);
  }

  Asm add(int variable, int value) {
    return op(21, variable, value);
  }

  Asm sub(int variable, int value) {
    return op(22, variable, value);
  }

  Asm mul(int variable, int value) {
    return op(23, variable, value);
  }

  Asm div(int variable, int value) {
    return op(24, variable, value);
  }

  Asm mod(int variable, int value) {
    return op(25, variable, value);
  }

  /**
   * vars[vars[index]] = value.
   */
  Asm setAt(int index, int value) {
    // This is the same opcode as set, but the destination carries tag 2 instead of 0, e.g. index 4
    // encodes as 18.
    out.u8(20).u16le(index << 2 | 2).u16le(value);
    return this;
  }

  Asm op(int code, int variable, int value) {
    // Only variable is shifted into operand form; value goes out unchanged.
    out.u8(code).u16le(variable << 2).u16le(value);
    return this;
  }

  Asm item(int node, int field, int value) {
    out.u8(29).u16le(lit(node)).u8(field).u16le(value);
    return this;
  }

  Asm exit(int code) {
    out.u8(31).u16le(lit(code));
    return this;
  }

  Asm action(int action, int variable) {
    out.u8(35).u16le(lit(action)).u16le(variable << 2);
    return this;
  }

  /**
   * The body runs when every condition holds.
   */
  Asm when(byte[][] conditions, Consumer<Asm> body) {
    DataWriter.Bytes tests = new DataWriter.Bytes();
    for (int i = 0; i < conditions.length; i++) {
      // The array is copied so that flagging the last condition does not alter the caller's array,
      // which a later call might reuse.
      byte[] condition = conditions[i].clone();
      // The high bit of the last condition's first byte marks the end of the list, e.g. compare
      // code 66 becomes 0xC2.
      if (i == conditions.length - 1) condition[0] |= (byte) 0x80;
      tests.all(condition);
    }
    Asm inner = new Asm();
    body.accept(inner);
    byte[] code = inner.bytes();
    byte[] tested = tests.toByteArray();
    // The length is two more than the conditions and body together; one eq condition (5 bytes)
    // plus hideAll (1 byte) gives 8.
    out.u8(17).u16le(2 + tested.length + code.length).all(tested).all(code);
    return this;
  }

  Asm when(byte[] condition, Consumer<Asm> body) {
    return when(new byte[][] { condition }, body);
  }

  static byte[] key(int bit) {
    // A key condition is a single byte holding the bit number.
    return new byte[] { (byte) bit };
  }

  static byte[] compare(int code, int left, int right) {
    return new DataWriter.Bytes().u8(code).u16le(left).u16le(right).toByteArray();
  }

  static byte[] eq(int variable, int value) {
    return compare(66, var(variable), lit(value));
  }

  static byte[] ne(int variable, int value) {
    return compare(67, var(variable), lit(value));
  }

  static byte[] gt(int variable, int value) {
    return compare(68, var(variable), lit(value));
  }

  static byte[] lt(int variable, int value) {
    return compare(69, var(variable), lit(value));
  }

  static byte[] ge(int variable, int value) {
    return compare(70, var(variable), lit(value));
  }
}
