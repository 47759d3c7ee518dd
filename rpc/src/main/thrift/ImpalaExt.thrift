// Structs whose Java classes are written by hand in rpc/src/main/java. This file is only included
// by TCLIService.thrift and is never generated itself.
namespace java com.wellerix.impala.jdbc42.internal.apache.hive.service.rpc.thrift

struct TDmlResult {
  1: required map<string, i64> rows_modified
  2: optional i64 num_row_errors
}

struct TSparkArrowTypes {
  1: optional bool timestampAsArrow
  2: optional bool decimalAsArrow
  3: optional bool complexTypesAsArrow
  4: optional bool intervalTypesAsArrow
}
