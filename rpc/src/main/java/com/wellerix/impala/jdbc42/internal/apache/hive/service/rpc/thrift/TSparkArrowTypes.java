/*
 * Holds four optional boolean flags, each paired with a bit in a one-byte presence field that
 * records whether it has been assigned, so an explicit false and an absent value can be told
 * apart. Typed setters store the value and set the bit, unset methods clear only the bit, and
 * clear() resets both. Equality, hashing, ordering, toString and both wire encodings look at the
 * bit first and ignore the stored value of any unset field. read and write choose an encoding per
 * protocol: a standard scheme that tags each field with id and type, or a tuple scheme that sends
 * a 4-bit presence mask followed by the set values. Java serialization goes through the same read
 * and write using TCompactProtocol.
 */
package com.wellerix.impala.jdbc42.internal.apache.hive.service.rpc.thrift;

import com.wellerix.impala.jdbc42.internal.apache.thrift.EncodingUtils;
import com.wellerix.impala.jdbc42.internal.apache.thrift.TBase;
import com.wellerix.impala.jdbc42.internal.apache.thrift.TBaseHelper;
import com.wellerix.impala.jdbc42.internal.apache.thrift.TException;
import com.wellerix.impala.jdbc42.internal.apache.thrift.TFieldIdEnum;
import com.wellerix.impala.jdbc42.internal.apache.thrift.TFieldRequirementType;
import com.wellerix.impala.jdbc42.internal.apache.thrift.annotation.Nullable;
import com.wellerix.impala.jdbc42.internal.apache.thrift.meta_data.FieldMetaData;
import com.wellerix.impala.jdbc42.internal.apache.thrift.meta_data.FieldValueMetaData;
import com.wellerix.impala.jdbc42.internal.apache.thrift.protocol.TCompactProtocol;
import com.wellerix.impala.jdbc42.internal.apache.thrift.protocol.TField;
import com.wellerix.impala.jdbc42.internal.apache.thrift.protocol.TProtocol;
import com.wellerix.impala.jdbc42.internal.apache.thrift.protocol.TProtocolUtil;
import com.wellerix.impala.jdbc42.internal.apache.thrift.protocol.TStruct;
import com.wellerix.impala.jdbc42.internal.apache.thrift.protocol.TTupleProtocol;
import com.wellerix.impala.jdbc42.internal.apache.thrift.protocol.TType;
import com.wellerix.impala.jdbc42.internal.apache.thrift.scheme.IScheme;
import com.wellerix.impala.jdbc42.internal.apache.thrift.scheme.SchemeFactory;
import com.wellerix.impala.jdbc42.internal.apache.thrift.scheme.StandardScheme;
import com.wellerix.impala.jdbc42.internal.apache.thrift.scheme.TupleScheme;
import com.wellerix.impala.jdbc42.internal.apache.thrift.transport.TIOStreamTransport;

import java.util.BitSet;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

@SuppressWarnings({"cast", "rawtypes", "serial", "unchecked", "unused"})
public class TSparkArrowTypes implements TBase<TSparkArrowTypes,TSparkArrowTypes._Fields>, java.io.Serializable, Cloneable, Comparable<TSparkArrowTypes> {
  // Struct descriptor handed to writeStructBegin by the standard scheme.
  private static final TStruct STRUCT_DESC = new TStruct("TSparkArrowTypes");

  // Each descriptor pairs a wire name with type BOOL and field id 1 to 4; the standard writer
  // emits these, while the standard reader matches incoming fields on id alone, never on name.
  private static final TField TIMESTAMP_AS_ARROW_FIELD_DESC = new TField("timestampAsArrow", TType.BOOL, (short)1);
  private static final TField DECIMAL_AS_ARROW_FIELD_DESC = new TField("decimalAsArrow", TType.BOOL, (short)2);
  private static final TField COMPLEX_TYPES_AS_ARROW_FIELD_DESC = new TField("complexTypesAsArrow", TType.BOOL, (short)3);
  private static final TField INTERVAL_TYPES_AS_ARROW_FIELD_DESC = new TField("intervalTypesAsArrow", TType.BOOL, (short)4);

  // One factory per encoding; scheme() picks one on every read or write, and each call builds a
  // new scheme object.
  private static final SchemeFactory STANDARD_SCHEME_FACTORY = new TSparkArrowTypesStandardSchemeFactory();
  private static final SchemeFactory TUPLE_SCHEME_FACTORY = new TSparkArrowTypesTupleSchemeFactory();

  // Raw values; each counts only while its bit in __isset_bitfield is set, because an unset field
  // keeps its last assigned value or the default false.
  private boolean timestampAsArrow; // optional
  private boolean decimalAsArrow; // optional
  private boolean complexTypesAsArrow; // optional
  private boolean intervalTypesAsArrow; // optional

  /** The set of fields this struct contains, along with convenience methods for finding and manipulating them. */
  public enum _Fields implements TFieldIdEnum {
    /**
     * Each constant carries the wire id and the name used by findByName; the ids must stay in step
     * with the field descriptors, the switch in findByThriftId and the cases in both schemes.
     */
    TIMESTAMP_AS_ARROW((short)1, "timestampAsArrow"),
    DECIMAL_AS_ARROW((short)2, "decimalAsArrow"),
    COMPLEX_TYPES_AS_ARROW((short)3, "complexTypesAsArrow"),
    INTERVAL_TYPES_AS_ARROW((short)4, "intervalTypesAsArrow");

    /**
     * Name-to-constant index, filled once by the static block from each constant's getFieldName.
     */
    private static final Map<String, _Fields> byName = new HashMap<String, _Fields>();

    static {
      for (_Fields field : EnumSet.allOf(_Fields.class)) {
        byName.put(field.getFieldName(), field);
      }
    }

    /**
     * Find the _Fields constant that matches fieldId, or null if its not found.
     */
    @Nullable
    public static _Fields findByThriftId(int fieldId) {
      // Fixed switch on wire ids; any id outside 1 to 4, such as 5 or 0, returns null instead of
      // throwing.
      switch(fieldId) {
        case 1: // TIMESTAMP_AS_ARROW
          return TIMESTAMP_AS_ARROW;
        case 2: // DECIMAL_AS_ARROW
          return DECIMAL_AS_ARROW;
        case 3: // COMPLEX_TYPES_AS_ARROW
          return COMPLEX_TYPES_AS_ARROW;
        case 4: // INTERVAL_TYPES_AS_ARROW
          return INTERVAL_TYPES_AS_ARROW;
        default:
          return null;
      }
    }

    /**
     * Find the _Fields constant that matches fieldId, throwing an exception
     * if it is not found.
     */
    public static _Fields findByThriftIdOrThrow(int fieldId) {
      _Fields fields = findByThriftId(fieldId);
      // Turns the null from findByThriftId into an exception; for id 5 the message reads "Field 5
      // doesn't exist!".
      if (fields == null) throw new IllegalArgumentException("Field " + fieldId + " doesn't exist!");
      return fields;
    }

    /**
     * Find the _Fields constant that matches name, or null if its not found.
     */
    @Nullable
    public static _Fields findByName(String name) {
      // Exact, case-sensitive HashMap lookup, so "TimestampAsArrow" with a capital T returns null.
      return byName.get(name);
    }

    private final short _thriftId;
    private final String _fieldName;

    _Fields(short thriftId, String fieldName) {
      _thriftId = thriftId;
      _fieldName = fieldName;
    }

    public short getThriftFieldId() {
      return _thriftId;
    }

    public String getFieldName() {
      return _fieldName;
    }
  }

  // isset id assignments
  private static final int __TIMESTAMPASARROW_ISSET_ID = 0;
  private static final int __DECIMALASARROW_ISSET_ID = 1;
  private static final int __COMPLEXTYPESASARROW_ISSET_ID = 2;
  private static final int __INTERVALTYPESASARROW_ISSET_ID = 3;
  // Bit n is set while the field with isset id n above has been assigned; only the low four bits
  // are used. Example: after setDecimalAsArrow and setIntervalTypesAsArrow the byte holds bits 1
  // and 3, value 10.
  private byte __isset_bitfield = 0;
  private static final _Fields optionals[] = {_Fields.TIMESTAMP_AS_ARROW,_Fields.DECIMAL_AS_ARROW,_Fields.COMPLEX_TYPES_AS_ARROW,_Fields.INTERVAL_TYPES_AS_ARROW};
  public static final Map<_Fields, FieldMetaData> metaDataMap;
  static {
    // EnumMap keeps entries in _Fields declaration order; the result is made unmodifiable and
    // registered with FieldMetaData so generic code can fetch this struct's field metadata by
    // class.
    Map<_Fields, FieldMetaData> tmpMap = new EnumMap<_Fields, FieldMetaData>(_Fields.class);
    tmpMap.put(_Fields.TIMESTAMP_AS_ARROW, new FieldMetaData("timestampAsArrow", TFieldRequirementType.OPTIONAL, 
        new FieldValueMetaData(TType.BOOL)));
    tmpMap.put(_Fields.DECIMAL_AS_ARROW, new FieldMetaData("decimalAsArrow", TFieldRequirementType.OPTIONAL, 
        new FieldValueMetaData(TType.BOOL)));
    tmpMap.put(_Fields.COMPLEX_TYPES_AS_ARROW, new FieldMetaData("complexTypesAsArrow", TFieldRequirementType.OPTIONAL, 
        new FieldValueMetaData(TType.BOOL)));
    tmpMap.put(_Fields.INTERVAL_TYPES_AS_ARROW, new FieldMetaData("intervalTypesAsArrow", TFieldRequirementType.OPTIONAL, 
        new FieldValueMetaData(TType.BOOL)));
    metaDataMap = Collections.unmodifiableMap(tmpMap);
    FieldMetaData.addStructMetaDataMap(TSparkArrowTypes.class, metaDataMap);
  }

  public TSparkArrowTypes() {
  }

  /**
   * Performs a deep copy on <i>other</i>.
   */
  public TSparkArrowTypes(TSparkArrowTypes other) {
    // Copies the presence byte together with the values; every field is a primitive boolean, so
    // the copy shares no state with other.
    __isset_bitfield = other.__isset_bitfield;
    this.timestampAsArrow = other.timestampAsArrow;
    this.decimalAsArrow = other.decimalAsArrow;
    this.complexTypesAsArrow = other.complexTypesAsArrow;
    this.intervalTypesAsArrow = other.intervalTypesAsArrow;
  }

  public TSparkArrowTypes deepCopy() {
    return new TSparkArrowTypes(this);
  }

  @Override
  public void clear() {
    // Unlike the unset methods, which clear only the bit, this also resets each value, so
    // afterwards every getter returns false and every isSet check reports false.
    setTimestampAsArrowIsSet(false);
    this.timestampAsArrow = false;
    setDecimalAsArrowIsSet(false);
    this.decimalAsArrow = false;
    setComplexTypesAsArrowIsSet(false);
    this.complexTypesAsArrow = false;
    setIntervalTypesAsArrowIsSet(false);
    this.intervalTypesAsArrow = false;
  }

  // Returns the stored value even when the field is unset, such as false on a fresh object; use
  // isSetTimestampAsArrow to tell absence from an explicit false.
  public boolean isTimestampAsArrow() {
    return this.timestampAsArrow;
  }

  // Any assignment, false included, marks the field present, so it will be written by both
  // encodings.
  public void setTimestampAsArrow(boolean timestampAsArrow) {
    this.timestampAsArrow = timestampAsArrow;
    setTimestampAsArrowIsSet(true);
  }

  public void unsetTimestampAsArrow() {
    // Clears only the presence bit; the stored boolean stays but is ignored by equals, hashCode,
    // compareTo, toString and both writers.
    __isset_bitfield = EncodingUtils.clearBit(__isset_bitfield, __TIMESTAMPASARROW_ISSET_ID);
  }

  /** Returns true if field timestampAsArrow is set (has been assigned a value) and false otherwise */
  public boolean isSetTimestampAsArrow() {
    return EncodingUtils.testBit(__isset_bitfield, __TIMESTAMPASARROW_ISSET_ID);
  }

  public void setTimestampAsArrowIsSet(boolean value) {
    // With value true the bit is ORed in, with false it is masked out; the other three bits are
    // untouched.
    __isset_bitfield = EncodingUtils.setBit(__isset_bitfield, __TIMESTAMPASARROW_ISSET_ID, value);
  }

  // The decimalAsArrow accessors follow the timestampAsArrow pattern, backed by isset bit 1.
  public boolean isDecimalAsArrow() {
    return this.decimalAsArrow;
  }

  public void setDecimalAsArrow(boolean decimalAsArrow) {
    this.decimalAsArrow = decimalAsArrow;
    setDecimalAsArrowIsSet(true);
  }

  public void unsetDecimalAsArrow() {
    __isset_bitfield = EncodingUtils.clearBit(__isset_bitfield, __DECIMALASARROW_ISSET_ID);
  }

  /** Returns true if field decimalAsArrow is set (has been assigned a value) and false otherwise */
  public boolean isSetDecimalAsArrow() {
    return EncodingUtils.testBit(__isset_bitfield, __DECIMALASARROW_ISSET_ID);
  }

  public void setDecimalAsArrowIsSet(boolean value) {
    __isset_bitfield = EncodingUtils.setBit(__isset_bitfield, __DECIMALASARROW_ISSET_ID, value);
  }

  // Same pattern for complexTypesAsArrow, backed by isset bit 2.
  public boolean isComplexTypesAsArrow() {
    return this.complexTypesAsArrow;
  }

  public void setComplexTypesAsArrow(boolean complexTypesAsArrow) {
    this.complexTypesAsArrow = complexTypesAsArrow;
    setComplexTypesAsArrowIsSet(true);
  }

  public void unsetComplexTypesAsArrow() {
    __isset_bitfield = EncodingUtils.clearBit(__isset_bitfield, __COMPLEXTYPESASARROW_ISSET_ID);
  }

  /** Returns true if field complexTypesAsArrow is set (has been assigned a value) and false otherwise */
  public boolean isSetComplexTypesAsArrow() {
    return EncodingUtils.testBit(__isset_bitfield, __COMPLEXTYPESASARROW_ISSET_ID);
  }

  public void setComplexTypesAsArrowIsSet(boolean value) {
    __isset_bitfield = EncodingUtils.setBit(__isset_bitfield, __COMPLEXTYPESASARROW_ISSET_ID, value);
  }

  // Same pattern for intervalTypesAsArrow, backed by isset bit 3.
  public boolean isIntervalTypesAsArrow() {
    return this.intervalTypesAsArrow;
  }

  public void setIntervalTypesAsArrow(boolean intervalTypesAsArrow) {
    this.intervalTypesAsArrow = intervalTypesAsArrow;
    setIntervalTypesAsArrowIsSet(true);
  }

  public void unsetIntervalTypesAsArrow() {
    __isset_bitfield = EncodingUtils.clearBit(__isset_bitfield, __INTERVALTYPESASARROW_ISSET_ID);
  }

  /** Returns true if field intervalTypesAsArrow is set (has been assigned a value) and false otherwise */
  public boolean isSetIntervalTypesAsArrow() {
    return EncodingUtils.testBit(__isset_bitfield, __INTERVALTYPESASARROW_ISSET_ID);
  }

  public void setIntervalTypesAsArrowIsSet(boolean value) {
    __isset_bitfield = EncodingUtils.setBit(__isset_bitfield, __INTERVALTYPESASARROW_ISSET_ID, value);
  }

  public void setFieldValue(_Fields field, @Nullable Object value) {
    // Generic setter: null unsets the field, and any other value must be a Boolean or the cast
    // throws ClassCastException; the value is unboxed into the typed setter, which also marks the
    // field present.
    switch (field) {
    case TIMESTAMP_AS_ARROW:
      if (value == null) {
        unsetTimestampAsArrow();
      } else {
        setTimestampAsArrow((Boolean)value);
      }
      break;

    case DECIMAL_AS_ARROW:
      if (value == null) {
        unsetDecimalAsArrow();
      } else {
        setDecimalAsArrow((Boolean)value);
      }
      break;

    case COMPLEX_TYPES_AS_ARROW:
      if (value == null) {
        unsetComplexTypesAsArrow();
      } else {
        setComplexTypesAsArrow((Boolean)value);
      }
      break;

    case INTERVAL_TYPES_AS_ARROW:
      if (value == null) {
        unsetIntervalTypesAsArrow();
      } else {
        setIntervalTypesAsArrow((Boolean)value);
      }
      break;

    }
  }

  @Nullable
  public Object getFieldValue(_Fields field) {
    // Returns the boxed stored value without checking presence, so an unset field reads as its
    // last or default boolean; the trailing throw is reached only if a constant has no case here.
    switch (field) {
    case TIMESTAMP_AS_ARROW:
      return isTimestampAsArrow();

    case DECIMAL_AS_ARROW:
      return isDecimalAsArrow();

    case COMPLEX_TYPES_AS_ARROW:
      return isComplexTypesAsArrow();

    case INTERVAL_TYPES_AS_ARROW:
      return isIntervalTypesAsArrow();

    }
    throw new IllegalStateException();
  }

  /** Returns true if field corresponding to fieldID is set (has been assigned a value) and false otherwise */
  public boolean isSet(_Fields field) {
    // Rejects null with IllegalArgumentException before the switch, which would otherwise fail
    // with a NullPointerException on a null enum.
    if (field == null) {
      throw new IllegalArgumentException();
    }

    switch (field) {
    case TIMESTAMP_AS_ARROW:
      return isSetTimestampAsArrow();
    case DECIMAL_AS_ARROW:
      return isSetDecimalAsArrow();
    case COMPLEX_TYPES_AS_ARROW:
      return isSetComplexTypesAsArrow();
    case INTERVAL_TYPES_AS_ARROW:
      return isSetIntervalTypesAsArrow();
    }
    throw new IllegalStateException();
  }

  @Override
  public boolean equals(Object that) {
    // Only another TSparkArrowTypes reaches the typed overload; null and any other type compare
    // unequal.
    if (that == null)
      return false;
    if (that instanceof TSparkArrowTypes)
      return this.equals((TSparkArrowTypes)that);
    return false;
  }

  public boolean equals(TSparkArrowTypes that) {
    if (that == null)
      return false;
    if (this == that)
      return true;

    // Per field: equal when both sides leave it unset, whatever their stored values, or both set
    // it to the same value; set on one side only means unequal. Example: a fresh object equals one
    // where timestampAsArrow was set to true and then unset.
    boolean this_present_timestampAsArrow = true && this.isSetTimestampAsArrow();
    boolean that_present_timestampAsArrow = true && that.isSetTimestampAsArrow();
    if (this_present_timestampAsArrow || that_present_timestampAsArrow) {
      if (!(this_present_timestampAsArrow && that_present_timestampAsArrow))
        return false;
      if (this.timestampAsArrow != that.timestampAsArrow)
        return false;
    }

    boolean this_present_decimalAsArrow = true && this.isSetDecimalAsArrow();
    boolean that_present_decimalAsArrow = true && that.isSetDecimalAsArrow();
    if (this_present_decimalAsArrow || that_present_decimalAsArrow) {
      if (!(this_present_decimalAsArrow && that_present_decimalAsArrow))
        return false;
      if (this.decimalAsArrow != that.decimalAsArrow)
        return false;
    }

    boolean this_present_complexTypesAsArrow = true && this.isSetComplexTypesAsArrow();
    boolean that_present_complexTypesAsArrow = true && that.isSetComplexTypesAsArrow();
    if (this_present_complexTypesAsArrow || that_present_complexTypesAsArrow) {
      if (!(this_present_complexTypesAsArrow && that_present_complexTypesAsArrow))
        return false;
      if (this.complexTypesAsArrow != that.complexTypesAsArrow)
        return false;
    }

    boolean this_present_intervalTypesAsArrow = true && this.isSetIntervalTypesAsArrow();
    boolean that_present_intervalTypesAsArrow = true && that.isSetIntervalTypesAsArrow();
    if (this_present_intervalTypesAsArrow || that_present_intervalTypesAsArrow) {
      if (!(this_present_intervalTypesAsArrow && that_present_intervalTypesAsArrow))
        return false;
      if (this.intervalTypesAsArrow != that.intervalTypesAsArrow)
        return false;
    }

    return true;
  }

  @Override
  public int hashCode() {
    // Folds presence and value per field in id order, multiplying by 8191 and adding 131071 for
    // present or true and 524287 for absent or false, so stored values of unset fields never
    // contribute, matching equals. For a fresh object the first step gives 1*8191+524287 = 532478;
    // later steps overflow and wrap in int arithmetic.
    int hashCode = 1;

    hashCode = hashCode * 8191 + ((isSetTimestampAsArrow()) ? 131071 : 524287);
    if (isSetTimestampAsArrow())
      hashCode = hashCode * 8191 + ((timestampAsArrow) ? 131071 : 524287);

    hashCode = hashCode * 8191 + ((isSetDecimalAsArrow()) ? 131071 : 524287);
    if (isSetDecimalAsArrow())
      hashCode = hashCode * 8191 + ((decimalAsArrow) ? 131071 : 524287);

    hashCode = hashCode * 8191 + ((isSetComplexTypesAsArrow()) ? 131071 : 524287);
    if (isSetComplexTypesAsArrow())
      hashCode = hashCode * 8191 + ((complexTypesAsArrow) ? 131071 : 524287);

    hashCode = hashCode * 8191 + ((isSetIntervalTypesAsArrow()) ? 131071 : 524287);
    if (isSetIntervalTypesAsArrow())
      hashCode = hashCode * 8191 + ((intervalTypesAsArrow) ? 131071 : 524287);

    return hashCode;
  }

  @Override
  public int compareTo(TSparkArrowTypes other) {
    // Objects of different runtime classes are ordered by class name before any field is compared;
    // other must be non-null because getClass() is called on it.
    if (!getClass().equals(other.getClass())) {
      return getClass().getName().compareTo(other.getClass().getName());
    }

    int lastComparison = 0;

    // Per field in id order, presence decides first: unset sorts before set because Boolean false
    // precedes true; only when both are set are values compared, false before true. Example: this
    // with only decimalAsArrow=true against other with only timestampAsArrow=false is negative at
    // the first field.
    lastComparison = Boolean.valueOf(isSetTimestampAsArrow()).compareTo(other.isSetTimestampAsArrow());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetTimestampAsArrow()) {
      lastComparison = TBaseHelper.compareTo(this.timestampAsArrow, other.timestampAsArrow);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetDecimalAsArrow()).compareTo(other.isSetDecimalAsArrow());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetDecimalAsArrow()) {
      lastComparison = TBaseHelper.compareTo(this.decimalAsArrow, other.decimalAsArrow);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetComplexTypesAsArrow()).compareTo(other.isSetComplexTypesAsArrow());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetComplexTypesAsArrow()) {
      lastComparison = TBaseHelper.compareTo(this.complexTypesAsArrow, other.complexTypesAsArrow);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetIntervalTypesAsArrow()).compareTo(other.isSetIntervalTypesAsArrow());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetIntervalTypesAsArrow()) {
      lastComparison = TBaseHelper.compareTo(this.intervalTypesAsArrow, other.intervalTypesAsArrow);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    return 0;
  }

  @Nullable
  public _Fields fieldForId(int fieldId) {
    // Delegates to the enum's id switch, so ids outside 1 to 4 give null.
    return _Fields.findByThriftId(fieldId);
  }

  public void read(TProtocol iprot) throws TException {
    // The chosen scheme fills this object in place from the protocol.
    scheme(iprot).read(iprot, this);
  }

  public void write(TProtocol oprot) throws TException {
    // Only fields whose presence bit is set are written; unset fields are absent from the output
    // in both encodings.
    scheme(oprot).write(oprot, this);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder("TSparkArrowTypes(");
    // first suppresses the separator before the earliest printed field; only set fields appear, so
    // a fresh object prints "TSparkArrowTypes()" and one with only decimalAsArrow=true prints
    // "TSparkArrowTypes(decimalAsArrow:true)".
    boolean first = true;

    if (isSetTimestampAsArrow()) {
      sb.append("timestampAsArrow:");
      sb.append(this.timestampAsArrow);
      first = false;
    }
    if (isSetDecimalAsArrow()) {
      if (!first) sb.append(", ");
      sb.append("decimalAsArrow:");
      sb.append(this.decimalAsArrow);
      first = false;
    }
    if (isSetComplexTypesAsArrow()) {
      if (!first) sb.append(", ");
      sb.append("complexTypesAsArrow:");
      sb.append(this.complexTypesAsArrow);
      first = false;
    }
    if (isSetIntervalTypesAsArrow()) {
      if (!first) sb.append(", ");
      sb.append("intervalTypesAsArrow:");
      sb.append(this.intervalTypesAsArrow);
      first = false;
    }
    sb.append(")");
    return sb.toString();
  }

  // Checks nothing since all four fields are optional; the standard reader calls it after reading
  // and the standard writer before writing.
  public void validate() throws TException {
  }

  private void writeObject(java.io.ObjectOutputStream out) throws java.io.IOException {
    try {
      // Java serialization stores the struct in Thrift compact encoding instead of default field
      // serialization; TException is wrapped because this hook may only throw IOException.
      write(new TCompactProtocol(new TIOStreamTransport(out)));
    } catch (TException te) {
      throw new java.io.IOException(te);
    }
  }

  private void readObject(java.io.ObjectInputStream in) throws java.io.IOException, ClassNotFoundException {
    try {
      // Presence is cleared first so that only fields found in the stream end up marked set.
      __isset_bitfield = 0;
      read(new TCompactProtocol(new TIOStreamTransport(in)));
    } catch (TException te) {
      throw new java.io.IOException(te);
    }
  }

  // Used for protocols whose scheme is StandardScheme; each call returns a new scheme, which holds
  // no state of its own.
  private static class TSparkArrowTypesStandardSchemeFactory implements SchemeFactory {
    public TSparkArrowTypesStandardScheme getScheme() {
      return new TSparkArrowTypesStandardScheme();
    }
  }

  private static class TSparkArrowTypesStandardScheme extends StandardScheme<TSparkArrowTypes> {

    public void read(TProtocol iprot, TSparkArrowTypes struct) throws TException {
      TField schemeField;
      iprot.readStructBegin();
      // Reads field headers until a STOP marker; each header supplies the type and id that the
      // switch dispatches on.
      while (true)
      {
        schemeField = iprot.readFieldBegin();
        if (schemeField.type == TType.STOP) { 
          break;
        }
        switch (schemeField.id) {
          case 1: // TIMESTAMP_AS_ARROW
            // The value is taken only when the wire type is BOOL; a field with this id but another
            // type is skipped whole and stays unset instead of failing the read.
            if (schemeField.type == TType.BOOL) {
              struct.timestampAsArrow = iprot.readBool();
              struct.setTimestampAsArrowIsSet(true);
            } else { 
              TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 2: // DECIMAL_AS_ARROW
            if (schemeField.type == TType.BOOL) {
              struct.decimalAsArrow = iprot.readBool();
              struct.setDecimalAsArrowIsSet(true);
            } else { 
              TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 3: // COMPLEX_TYPES_AS_ARROW
            if (schemeField.type == TType.BOOL) {
              struct.complexTypesAsArrow = iprot.readBool();
              struct.setComplexTypesAsArrowIsSet(true);
            } else { 
              TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 4: // INTERVAL_TYPES_AS_ARROW
            if (schemeField.type == TType.BOOL) {
              struct.intervalTypesAsArrow = iprot.readBool();
              struct.setIntervalTypesAsArrowIsSet(true);
            } else { 
              TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          // Unknown ids are skipped by their declared type so the fields after them still parse.
          default:
            TProtocolUtil.skip(iprot, schemeField.type);
        }
        iprot.readFieldEnd();
      }
      iprot.readStructEnd();
      struct.validate();
    }

    public void write(TProtocol oprot, TSparkArrowTypes struct) throws TException {
      struct.validate();

      // Emits each set field with its descriptor in id order, then a STOP marker that ends the
      // reader's loop; with nothing set the output is just struct begin, STOP and struct end.
      oprot.writeStructBegin(STRUCT_DESC);
      if (struct.isSetTimestampAsArrow()) {
        oprot.writeFieldBegin(TIMESTAMP_AS_ARROW_FIELD_DESC);
        oprot.writeBool(struct.timestampAsArrow);
        oprot.writeFieldEnd();
      }
      if (struct.isSetDecimalAsArrow()) {
        oprot.writeFieldBegin(DECIMAL_AS_ARROW_FIELD_DESC);
        oprot.writeBool(struct.decimalAsArrow);
        oprot.writeFieldEnd();
      }
      if (struct.isSetComplexTypesAsArrow()) {
        oprot.writeFieldBegin(COMPLEX_TYPES_AS_ARROW_FIELD_DESC);
        oprot.writeBool(struct.complexTypesAsArrow);
        oprot.writeFieldEnd();
      }
      if (struct.isSetIntervalTypesAsArrow()) {
        oprot.writeFieldBegin(INTERVAL_TYPES_AS_ARROW_FIELD_DESC);
        oprot.writeBool(struct.intervalTypesAsArrow);
        oprot.writeFieldEnd();
      }
      oprot.writeFieldStop();
      oprot.writeStructEnd();
    }

  }

  // Used for any protocol whose scheme is not StandardScheme; both tuple methods cast the protocol
  // to TTupleProtocol.
  private static class TSparkArrowTypesTupleSchemeFactory implements SchemeFactory {
    public TSparkArrowTypesTupleScheme getScheme() {
      return new TSparkArrowTypesTupleScheme();
    }
  }

  private static class TSparkArrowTypesTupleScheme extends TupleScheme<TSparkArrowTypes> {

    @Override
    public void write(TProtocol prot, TSparkArrowTypes struct) throws TException {
      // Throws ClassCastException if the protocol is not a TTupleProtocol.
      TTupleProtocol oprot = (TTupleProtocol) prot;
      // Bit i marks field id i+1 as present; the mask is written as exactly 4 bits and then only
      // present values follow, in the same order and without ids or types. Example: decimalAsArrow
      // and intervalTypesAsArrow set give bits 1 and 3, then two bools in that order.
      BitSet optionals = new BitSet();
      if (struct.isSetTimestampAsArrow()) {
        optionals.set(0);
      }
      if (struct.isSetDecimalAsArrow()) {
        optionals.set(1);
      }
      if (struct.isSetComplexTypesAsArrow()) {
        optionals.set(2);
      }
      if (struct.isSetIntervalTypesAsArrow()) {
        optionals.set(3);
      }
      oprot.writeBitSet(optionals, 4);
      if (struct.isSetTimestampAsArrow()) {
        oprot.writeBool(struct.timestampAsArrow);
      }
      if (struct.isSetDecimalAsArrow()) {
        oprot.writeBool(struct.decimalAsArrow);
      }
      if (struct.isSetComplexTypesAsArrow()) {
        oprot.writeBool(struct.complexTypesAsArrow);
      }
      if (struct.isSetIntervalTypesAsArrow()) {
        oprot.writeBool(struct.intervalTypesAsArrow);
      }
    }

    @Override
    public void read(TProtocol prot, TSparkArrowTypes struct) throws TException {
      // Must mirror the writer exactly: a 4-bit mask, then one bool per set bit in ascending
      // order; any change of order on one side alone would assign values to the wrong fields.
      TTupleProtocol iprot = (TTupleProtocol) prot;
      BitSet incoming = iprot.readBitSet(4);
      // A field whose bit is clear is left untouched rather than unset, so reading into a reused
      // object keeps its earlier state for that field.
      if (incoming.get(0)) {
        struct.timestampAsArrow = iprot.readBool();
        struct.setTimestampAsArrowIsSet(true);
      }
      if (incoming.get(1)) {
        struct.decimalAsArrow = iprot.readBool();
        struct.setDecimalAsArrowIsSet(true);
      }
      if (incoming.get(2)) {
        struct.complexTypesAsArrow = iprot.readBool();
        struct.setComplexTypesAsArrowIsSet(true);
      }
      if (incoming.get(3)) {
        struct.intervalTypesAsArrow = iprot.readBool();
        struct.setIntervalTypesAsArrowIsSet(true);
      }
    }
  }

  private static <S extends IScheme> S scheme(TProtocol proto) {
    // Only a protocol reporting StandardScheme gets the standard factory; every other scheme class
    // selects the tuple factory, and the generic return type is an unchecked cast fixed by the
    // caller's use.
    return (StandardScheme.class.equals(proto.getScheme()) ? STANDARD_SCHEME_FACTORY : TUPLE_SCHEME_FACTORY).getScheme();
  }
}
