/*
 * Holds a Thrift result struct made of a required map from string keys to long counts and an
 * optional long count, and converts it to and from Thrift protocols. The map counts as present
 * when it is non-null, while the optional long needs a bit in a byte-sized bitfield, because a
 * primitive has no null. Reading and writing go through scheme(), which picks either a
 * field-tagged standard scheme or a compact tuple scheme based on the protocol. The standard
 * scheme checks the required map after reading and before writing. Java serialization reuses the
 * same Thrift path over a compact protocol. Equality, hashing and ordering look first at whether
 * each field is present and only then at its value.
 */
package com.wellerix.impala.jdbc42.internal.apache.hive.service.rpc.thrift;

import com.wellerix.impala.jdbc42.internal.apache.thrift.annotation.Nullable;
import com.wellerix.impala.jdbc42.internal.apache.thrift.protocol.TTupleProtocol;
import com.wellerix.impala.jdbc42.internal.apache.thrift.scheme.SchemeFactory;
import com.wellerix.impala.jdbc42.internal.apache.thrift.scheme.StandardScheme;
import com.wellerix.impala.jdbc42.internal.apache.thrift.scheme.TupleScheme;

import java.util.BitSet;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/**
 * Result of a DML statement: the number of modified rows per key and an optional
 * count of row errors.
 */
public class TDmlResult implements com.wellerix.impala.jdbc42.internal.apache.thrift.TBase<TDmlResult, TDmlResult._Fields>, java.io.Serializable, Cloneable, Comparable<TDmlResult> {
  /**
   * Struct name passed to writeStructBegin by the standard scheme.
   */
  private static final com.wellerix.impala.jdbc42.internal.apache.thrift.protocol.TStruct STRUCT_DESC = new com.wellerix.impala.jdbc42.internal.apache.thrift.protocol.TStruct("TDmlResult");

  /**
   * The wire ids 1 and 2 and the types MAP and I64 here must agree with the _Fields constants and
   * with the case labels in the standard scheme's read switch, or written fields will be skipped
   * on read.
   */
  private static final com.wellerix.impala.jdbc42.internal.apache.thrift.protocol.TField ROWS_MODIFIED_FIELD_DESC = new com.wellerix.impala.jdbc42.internal.apache.thrift.protocol.TField("rows_modified", com.wellerix.impala.jdbc42.internal.apache.thrift.protocol.TType.MAP, (short)1);
  private static final com.wellerix.impala.jdbc42.internal.apache.thrift.protocol.TField NUM_ROW_ERRORS_FIELD_DESC = new com.wellerix.impala.jdbc42.internal.apache.thrift.protocol.TField("num_row_errors", com.wellerix.impala.jdbc42.internal.apache.thrift.protocol.TType.I64, (short)2);

  /**
   * Both factories are shared by every instance, and scheme() asks one of them for a new scheme
   * object on each read or write.
   */
  private static final SchemeFactory STANDARD_SCHEME_FACTORY = new TDmlResultStandardSchemeFactory();
  private static final SchemeFactory TUPLE_SCHEME_FACTORY = new TDmlResultTupleSchemeFactory();

  /**
   * A null map means the field is unset, and validate() rejects that before any standard write.
   */
  @Nullable
  private Map<String,Long> rows_modified; // required
  /**
   * A value of 0 here does not mean unset. Presence is read only from the bit at
   * __NUM_ROW_ERRORS_ISSET_ID.
   */
  private long num_row_errors; // optional

  /** The set of fields this struct contains, along with convenience methods for finding and manipulating them. */
  public enum _Fields implements com.wellerix.impala.jdbc42.internal.apache.thrift.TFieldIdEnum {
    ROWS_MODIFIED((short)1, "rows_modified"),
    NUM_ROW_ERRORS((short)2, "num_row_errors");

    /**
     * Filled once in the static block below from every enum constant, so findByName only resolves
     * the exact names "rows_modified" and "num_row_errors".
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
      // Maps a wire id to its constant. For example, id 2 gives NUM_ROW_ERRORS, and id 3 gives
      // null, which fieldForId passes on to its callers.
      switch(fieldId) {
        case 1: // ROWS_MODIFIED
          return ROWS_MODIFIED;
        case 2: // NUM_ROW_ERRORS
          return NUM_ROW_ERRORS;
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
      if (fields == null) throw new IllegalArgumentException("Field " + fieldId + " doesn't exist!");
      return fields;
    }

    /**
     * Find the _Fields constant that matches name, or null if its not found.
     */
    @Nullable
    public static _Fields findByName(String name) {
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
  private static final int __NUM_ROW_ERRORS_ISSET_ID = 0;
  /**
   * Bit 0 of this byte records whether num_row_errors was assigned. The copy constructor and
   * readObject set it directly.
   */
  private byte __isset_bitfield = 0;
  private static final _Fields optionals[] = {_Fields.NUM_ROW_ERRORS};
  /**
   * Unmodifiable per-field requirement and type data. The static block also registers it with
   * FieldMetaData under TDmlResult.class, so generic Thrift code can look it up by class.
   */
  public static final Map<_Fields, com.wellerix.impala.jdbc42.internal.apache.thrift.meta_data.FieldMetaData> metaDataMap;
  static {
    Map<_Fields, com.wellerix.impala.jdbc42.internal.apache.thrift.meta_data.FieldMetaData> tmpMap = new EnumMap<_Fields, com.wellerix.impala.jdbc42.internal.apache.thrift.meta_data.FieldMetaData>(_Fields.class);
    tmpMap.put(_Fields.ROWS_MODIFIED, new com.wellerix.impala.jdbc42.internal.apache.thrift.meta_data.FieldMetaData("rows_modified", com.wellerix.impala.jdbc42.internal.apache.thrift.TFieldRequirementType.REQUIRED, 
        new com.wellerix.impala.jdbc42.internal.apache.thrift.meta_data.MapMetaData(com.wellerix.impala.jdbc42.internal.apache.thrift.protocol.TType.MAP, 
            new com.wellerix.impala.jdbc42.internal.apache.thrift.meta_data.FieldValueMetaData(com.wellerix.impala.jdbc42.internal.apache.thrift.protocol.TType.STRING), 
            new com.wellerix.impala.jdbc42.internal.apache.thrift.meta_data.FieldValueMetaData(com.wellerix.impala.jdbc42.internal.apache.thrift.protocol.TType.I64))));
    tmpMap.put(_Fields.NUM_ROW_ERRORS, new com.wellerix.impala.jdbc42.internal.apache.thrift.meta_data.FieldMetaData("num_row_errors", com.wellerix.impala.jdbc42.internal.apache.thrift.TFieldRequirementType.OPTIONAL, 
        new com.wellerix.impala.jdbc42.internal.apache.thrift.meta_data.FieldValueMetaData(com.wellerix.impala.jdbc42.internal.apache.thrift.protocol.TType.I64)));
    metaDataMap = java.util.Collections.unmodifiableMap(tmpMap);
    com.wellerix.impala.jdbc42.internal.apache.thrift.meta_data.FieldMetaData.addStructMetaDataMap(TDmlResult.class, metaDataMap);
  }

  /**
   * Leaves the map null and the optional count unset, so validate() fails until a map is supplied.
   */
  public TDmlResult() {
  }

  /**
   * Stores the caller's map reference as it is, so later changes the caller makes to that map are
   * visible in this struct.
   */
  public TDmlResult(
    Map<String,Long> rows_modified)
  {
    this();
    this.rows_modified = rows_modified;
  }

  /**
   * Performs a deep copy on <i>other</i>.
   */
  public TDmlResult(TDmlResult other) {
    // The presence bit is copied first, and num_row_errors is copied whether or not that bit is
    // set, so an unset value carries over as well.
    __isset_bitfield = other.__isset_bitfield;
    if (other.isSetRows_modified()) {
      // Copies the entries into a new HashMap, so later puts on either struct do not affect the
      // other. Keys and values are immutable String and Long.
      Map<String,Long> __this__rows_modified = new HashMap<String,Long>(other.rows_modified);
      this.rows_modified = __this__rows_modified;
    }
    this.num_row_errors = other.num_row_errors;
  }

  public TDmlResult deepCopy() {
    return new TDmlResult(this);
  }

  @Override
  public void clear() {
    // Resets the struct to the same state as a newly built one: map null, presence bit cleared and
    // count 0.
    this.rows_modified = null;
    setNum_row_errorsIsSet(false);
    this.num_row_errors = 0;
  }

  public int getRows_modifiedSize() {
    // Returns 0 for a missing map, so callers cannot tell an unset map from an empty one by this
    // value alone.
    return (this.rows_modified == null) ? 0 : this.rows_modified.size();
  }

  public void putToRows_modified(String key, long val) {
    // Creates the map on first use, which also makes the required field count as set. A repeated
    // key replaces the earlier count.
    if (this.rows_modified == null) {
      this.rows_modified = new HashMap<String,Long>();
    }
    this.rows_modified.put(key, val);
  }

  @Nullable
  public Map<String,Long> getRows_modified() {
    return this.rows_modified;
  }

  public void setRows_modified(@Nullable Map<String,Long> rows_modified) {
    this.rows_modified = rows_modified;
  }

  public void unsetRows_modified() {
    this.rows_modified = null;
  }

  /** Returns true if field rows_modified is set (has been assigned a value) and false otherwise */
  public boolean isSetRows_modified() {
    return this.rows_modified != null;
  }

  public void setRows_modifiedIsSet(boolean value) {
    if (!value) {
      this.rows_modified = null;
    }
  }

  public long getNum_row_errors() {
    return this.num_row_errors;
  }

  public void setNum_row_errors(long num_row_errors) {
    // Any value, including 0, turns the presence bit on.
    this.num_row_errors = num_row_errors;
    setNum_row_errorsIsSet(true);
  }

  public void unsetNum_row_errors() {
    // Only the bit is cleared. The old number stays in the field, and getNum_row_errors still
    // returns it.
    __isset_bitfield = com.wellerix.impala.jdbc42.internal.apache.thrift.EncodingUtils.clearBit(__isset_bitfield, __NUM_ROW_ERRORS_ISSET_ID);
  }

  /** Returns true if field num_row_errors is set (has been assigned a value) and false otherwise */
  public boolean isSetNum_row_errors() {
    return com.wellerix.impala.jdbc42.internal.apache.thrift.EncodingUtils.testBit(__isset_bitfield, __NUM_ROW_ERRORS_ISSET_ID);
  }

  public void setNum_row_errorsIsSet(boolean value) {
    __isset_bitfield = com.wellerix.impala.jdbc42.internal.apache.thrift.EncodingUtils.setBit(__isset_bitfield, __NUM_ROW_ERRORS_ISSET_ID, value);
  }

  /**
   * A null value unsets the field. Any other value is cast to the field's type, so a wrong type
   * raises ClassCastException.
   */
  public void setFieldValue(_Fields field, @Nullable Object value) {
    switch (field) {
    case ROWS_MODIFIED:
      if (value == null) {
        unsetRows_modified();
      } else {
        setRows_modified((Map<String,Long>)value);
      }
      break;

    case NUM_ROW_ERRORS:
      if (value == null) {
        unsetNum_row_errors();
      } else {
        // The Long is unboxed and passed through setNum_row_errors, so the presence bit is set
        // too.
        setNum_row_errors((Long)value);
      }
      break;

    }
  }

  @Nullable
  public Object getFieldValue(_Fields field) {
    switch (field) {
    case ROWS_MODIFIED:
      return getRows_modified();

    case NUM_ROW_ERRORS:
      // Returns the boxed count even when the field is unset, so use isSet to check presence.
      return getNum_row_errors();

    }
    throw new IllegalStateException();
  }

  /** Returns true if field corresponding to fieldID is set (has been assigned a value) and false otherwise */
  public boolean isSet(_Fields field) {
    // A null field is rejected here before the switch is reached.
    if (field == null) {
      throw new IllegalArgumentException();
    }

    switch (field) {
    case ROWS_MODIFIED:
      return isSetRows_modified();
    case NUM_ROW_ERRORS:
      return isSetNum_row_errors();
    }
    throw new IllegalStateException();
  }

  @Override
  public boolean equals(Object that) {
    if (that == null)
      return false;
    if (that instanceof TDmlResult)
      return this.equals((TDmlResult)that);
    return false;
  }

  public boolean equals(TDmlResult that) {
    if (that == null)
      return false;
    if (this == that)
      return true;

    // Fields are compared in two steps: presence must match first, then values. For example, a
    // struct with num_row_errors unset and value 0 is not equal to one where it was set to 0.
    boolean this_present_rows_modified = true && this.isSetRows_modified();
    boolean that_present_rows_modified = true && that.isSetRows_modified();
    if (this_present_rows_modified || that_present_rows_modified) {
      if (!(this_present_rows_modified && that_present_rows_modified))
        return false;
      // Uses Map.equals, so the order of entries does not matter.
      if (!this.rows_modified.equals(that.rows_modified))
        return false;
    }

    boolean this_present_num_row_errors = true && this.isSetNum_row_errors();
    boolean that_present_num_row_errors = true && that.isSetNum_row_errors();
    if (this_present_num_row_errors || that_present_num_row_errors) {
      if (!(this_present_num_row_errors && that_present_num_row_errors))
        return false;
      if (this.num_row_errors != that.num_row_errors)
        return false;
    }

    return true;
  }

  @Override
  public int hashCode() {
    // Each field adds a presence marker, 131071 when set and 524287 when unset, and then its value
    // hash if set. For an empty struct the first step gives 1*8191+524287 = 532478. Later steps
    // may overflow and wrap, as int arithmetic does.
    int hashCode = 1;

    hashCode = hashCode * 8191 + ((isSetRows_modified()) ? 131071 : 524287);
    if (isSetRows_modified())
      hashCode = hashCode * 8191 + rows_modified.hashCode();

    hashCode = hashCode * 8191 + ((isSetNum_row_errors()) ? 131071 : 524287);
    if (isSetNum_row_errors())
      hashCode = hashCode * 8191 + com.wellerix.impala.jdbc42.internal.apache.thrift.TBaseHelper.hashCode(num_row_errors);

    return hashCode;
  }

  @Override
  public int compareTo(TDmlResult other) {
    // Instances of different classes are ordered by class name instead of by field values.
    if (!getClass().equals(other.getClass())) {
      return getClass().getName().compareTo(other.getClass().getName());
    }

    int lastComparison = 0;

    // Boolean ordering puts an unset field before a set one. Values are compared only when both
    // sides have the field.
    lastComparison = Boolean.valueOf(isSetRows_modified()).compareTo(other.isSetRows_modified());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetRows_modified()) {
      lastComparison = com.wellerix.impala.jdbc42.internal.apache.thrift.TBaseHelper.compareTo(this.rows_modified, other.rows_modified);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetNum_row_errors()).compareTo(other.isSetNum_row_errors());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetNum_row_errors()) {
      lastComparison = com.wellerix.impala.jdbc42.internal.apache.thrift.TBaseHelper.compareTo(this.num_row_errors, other.num_row_errors);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    return 0;
  }

  @Nullable
  public _Fields fieldForId(int fieldId) {
    return _Fields.findByThriftId(fieldId);
  }

  public void read(com.wellerix.impala.jdbc42.internal.apache.thrift.protocol.TProtocol iprot) throws com.wellerix.impala.jdbc42.internal.apache.thrift.TException {
    // Delegates to the scheme that matches the protocol. The standard scheme calls validate() once
    // the struct has been read.
    scheme(iprot).read(iprot, this);
  }

  public void write(com.wellerix.impala.jdbc42.internal.apache.thrift.protocol.TProtocol oprot) throws com.wellerix.impala.jdbc42.internal.apache.thrift.TException {
    scheme(oprot).write(oprot, this);
  }

  @Override
  public String toString() {
    // The map is always printed, as "null" when missing. num_row_errors appears only when its bit
    // is set. Since first is already false by then, it is preceded by ", ".
    StringBuilder sb = new StringBuilder("TDmlResult(");
    boolean first = true;

    sb.append("rows_modified:");
    if (this.rows_modified == null) {
      sb.append("null");
    } else {
      sb.append(this.rows_modified);
    }
    first = false;
    if (isSetNum_row_errors()) {
      if (!first) sb.append(", ");
      sb.append("num_row_errors:");
      sb.append(this.num_row_errors);
      first = false;
    }
    sb.append(")");
    return sb.toString();
  }

  /**
   * Only the map is required. A missing optional count never fails this check.
   */
  public void validate() throws com.wellerix.impala.jdbc42.internal.apache.thrift.TException {
    // check for required fields
    if (!isSetRows_modified()) {
      throw new com.wellerix.impala.jdbc42.internal.apache.thrift.protocol.TProtocolException("Required field 'rows_modified' is unset! Struct:" + toString());
    }
  }

  private void writeObject(java.io.ObjectOutputStream out) throws java.io.IOException {
    try {
      // Java serialization writes the Thrift compact encoding to the stream, and a TException is
      // wrapped in an IOException to fit the serialization signature.
      write(new com.wellerix.impala.jdbc42.internal.apache.thrift.protocol.TCompactProtocol(new com.wellerix.impala.jdbc42.internal.apache.thrift.transport.TIOStreamTransport(out)));
    } catch (com.wellerix.impala.jdbc42.internal.apache.thrift.TException te) {
      throw new java.io.IOException(te);
    }
  }

  private void readObject(java.io.ObjectInputStream in) throws java.io.IOException, ClassNotFoundException {
    try {
      // java serialization doesn't call the default constructor, so reset the isset flags here.
      __isset_bitfield = 0;
      // Reading back goes through the same scheme selection as write(), so the struct must have
      // been written by writeObject.
      read(new com.wellerix.impala.jdbc42.internal.apache.thrift.protocol.TCompactProtocol(new com.wellerix.impala.jdbc42.internal.apache.thrift.transport.TIOStreamTransport(in)));
    } catch (com.wellerix.impala.jdbc42.internal.apache.thrift.TException te) {
      throw new java.io.IOException(te);
    }
  }

  private static class TDmlResultStandardSchemeFactory implements SchemeFactory {
    public TDmlResultStandardScheme getScheme() {
      return new TDmlResultStandardScheme();
    }
  }

  /**
   * Field-tagged encoding: each field carries its id and type, so fields may arrive in any order
   * and unknown ones can be passed over.
   */
  private static class TDmlResultStandardScheme extends StandardScheme<TDmlResult> {

    public void read(com.wellerix.impala.jdbc42.internal.apache.thrift.protocol.TProtocol iprot, TDmlResult struct) throws com.wellerix.impala.jdbc42.internal.apache.thrift.TException {
      com.wellerix.impala.jdbc42.internal.apache.thrift.protocol.TField schemeField;
      iprot.readStructBegin();
      // Reads fields until the STOP marker. Each field must be followed by readFieldEnd before the
      // next readFieldBegin.
      while (true)
      {
        schemeField = iprot.readFieldBegin();
        if (schemeField.type == com.wellerix.impala.jdbc42.internal.apache.thrift.protocol.TType.STOP) { 
          break;
        }
        switch (schemeField.id) {
          case 1: // ROWS_MODIFIED
            // A field 1 with a type other than MAP is skipped, and the map stays unset, so
            // validate() at the end will throw.
            if (schemeField.type == com.wellerix.impala.jdbc42.internal.apache.thrift.protocol.TType.MAP) {
              {
                com.wellerix.impala.jdbc42.internal.apache.thrift.protocol.TMap _map8 = iprot.readMapBegin();
                // Sizes the map at twice the announced count, for example capacity 6 for 3
                // entries. With a duplicate key, the later value wins.
                struct.rows_modified = new HashMap<String,Long>(2*_map8.size);
                String _key9;
                long _val10;
                for (int _i11 = 0; _i11 < _map8.size; ++_i11)
                {
                  _key9 = iprot.readString();
                  _val10 = iprot.readI64();
                  struct.rows_modified.put(_key9, _val10);
                }
                iprot.readMapEnd();
              }
              struct.setRows_modifiedIsSet(true);
            } else { 
              com.wellerix.impala.jdbc42.internal.apache.thrift.protocol.TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 2: // NUM_ROW_ERRORS
            if (schemeField.type == com.wellerix.impala.jdbc42.internal.apache.thrift.protocol.TType.I64) {
              struct.num_row_errors = iprot.readI64();
              struct.setNum_row_errorsIsSet(true);
            } else { 
              com.wellerix.impala.jdbc42.internal.apache.thrift.protocol.TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          default:
            // Unknown field ids are skipped by type, so data with extra fields can still be read.
            com.wellerix.impala.jdbc42.internal.apache.thrift.protocol.TProtocolUtil.skip(iprot, schemeField.type);
        }
        iprot.readFieldEnd();
      }
      iprot.readStructEnd();
      // Runs after the whole struct is consumed, so a missing field 1 raises TProtocolException
      // only once the input has been read through.
      struct.validate();
    }

    public void write(com.wellerix.impala.jdbc42.internal.apache.thrift.protocol.TProtocol oprot, TDmlResult struct) throws com.wellerix.impala.jdbc42.internal.apache.thrift.TException {
      // Checked before writeStructBegin, so a missing map throws before any bytes are written for
      // this struct.
      struct.validate();

      oprot.writeStructBegin(STRUCT_DESC);
      if (struct.rows_modified != null) {
        oprot.writeFieldBegin(ROWS_MODIFIED_FIELD_DESC);
        {
          // The map header declares STRING keys and I64 values plus the entry count. Entries
          // follow in HashMap iteration order.
          oprot.writeMapBegin(new com.wellerix.impala.jdbc42.internal.apache.thrift.protocol.TMap(com.wellerix.impala.jdbc42.internal.apache.thrift.protocol.TType.STRING, com.wellerix.impala.jdbc42.internal.apache.thrift.protocol.TType.I64, struct.rows_modified.size()));
          for (Map.Entry<String, Long> _iter12 : struct.rows_modified.entrySet())
          {
            oprot.writeString(_iter12.getKey());
            oprot.writeI64(_iter12.getValue());
          }
          oprot.writeMapEnd();
        }
        oprot.writeFieldEnd();
      }
      // The optional count is written only when its bit is set, so a reader sees it as unset
      // otherwise.
      if (struct.isSetNum_row_errors()) {
        oprot.writeFieldBegin(NUM_ROW_ERRORS_FIELD_DESC);
        oprot.writeI64(struct.num_row_errors);
        oprot.writeFieldEnd();
      }
      // The STOP marker ends the field loop in the reader's read().
      oprot.writeFieldStop();
      oprot.writeStructEnd();
    }

  }

  private static class TDmlResultTupleSchemeFactory implements SchemeFactory {
    public TDmlResultTupleScheme getScheme() {
      return new TDmlResultTupleScheme();
    }
  }

  /**
   * Untagged encoding: fields have no ids, so reader and writer must use the same field order and
   * the same optional bit layout.
   */
  private static class TDmlResultTupleScheme extends TupleScheme<TDmlResult> {

    @Override
    public void write(com.wellerix.impala.jdbc42.internal.apache.thrift.protocol.TProtocol prot, TDmlResult struct) throws com.wellerix.impala.jdbc42.internal.apache.thrift.TException {
      TTupleProtocol oprot = (TTupleProtocol) prot;
      {
        // The map is written as a bare i32 count and then key-value pairs, with no type header.
        oprot.writeI32(struct.rows_modified.size());
        for (Map.Entry<String, Long> _iter13 : struct.rows_modified.entrySet())
        {
          oprot.writeString(_iter13.getKey());
          oprot.writeI64(_iter13.getValue());
        }
      }
      // A one-bit set records the optional field. Bit 0 is on when num_row_errors is set, and then
      // its i64 follows the bitset.
      BitSet optionals = new BitSet();
      if (struct.isSetNum_row_errors()) {
        optionals.set(0);
      }
      oprot.writeBitSet(optionals, 1);
      if (struct.isSetNum_row_errors()) {
        oprot.writeI64(struct.num_row_errors);
      }
    }

    @Override
    public void read(com.wellerix.impala.jdbc42.internal.apache.thrift.protocol.TProtocol prot, TDmlResult struct) throws com.wellerix.impala.jdbc42.internal.apache.thrift.TException {
      TTupleProtocol iprot = (TTupleProtocol) prot;
      {
        // Builds a map descriptor locally, since the tuple encoding sends only the count and the
        // key and value types are fixed by this struct.
        com.wellerix.impala.jdbc42.internal.apache.thrift.protocol.TMap _map14 = new com.wellerix.impala.jdbc42.internal.apache.thrift.protocol.TMap(com.wellerix.impala.jdbc42.internal.apache.thrift.protocol.TType.STRING, com.wellerix.impala.jdbc42.internal.apache.thrift.protocol.TType.I64, iprot.readI32());
        struct.rows_modified = new HashMap<String,Long>(2*_map14.size);
        String _key15;
        long _val16;
        for (int _i17 = 0; _i17 < _map14.size; ++_i17)
        {
          _key15 = iprot.readString();
          _val16 = iprot.readI64();
          struct.rows_modified.put(_key15, _val16);
        }
      }
      // The map is always marked present after a tuple read, even when the count is 0.
      struct.setRows_modifiedIsSet(true);
      // Reads the same one-bit width written by write(). The count is read only when bit 0 is on,
      // otherwise it stays unset.
      BitSet incoming = iprot.readBitSet(1);
      if (incoming.get(0)) {
        struct.num_row_errors = iprot.readI64();
        struct.setNum_row_errorsIsSet(true);
      }
    }
  }

  private static <S extends com.wellerix.impala.jdbc42.internal.apache.thrift.scheme.IScheme> S scheme(com.wellerix.impala.jdbc42.internal.apache.thrift.protocol.TProtocol proto) {
    // Chooses the standard scheme when the protocol reports StandardScheme, and the tuple scheme
    // for any other scheme class.
    return (com.wellerix.impala.jdbc42.internal.apache.thrift.scheme.StandardScheme.class.equals(proto.getScheme()) ? STANDARD_SCHEME_FACTORY : TUPLE_SCHEME_FACTORY).getScheme();
  }
}
