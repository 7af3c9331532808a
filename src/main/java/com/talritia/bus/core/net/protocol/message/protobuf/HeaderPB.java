/*
 * Holds the protobuf descriptor for one message type, built once in a static initializer from
 * serialized descriptor data embedded in the class, and exposes it through getDescriptor. The
 * static block first builds the FileDescriptor with no dependencies, then takes its first message
 * type and builds a reflective field accessor table for it from nine field names. Its two
 * package-private static fields give that message descriptor and accessor table to other classes
 * in the same package.
 */
package com.talritia.bus.core.net.protocol.message.protobuf;

public final class HeaderPB {
  /**
   * Every member is static, so the class is never instantiated.
   */
  private HeaderPB() {}
  /**
   * No extensions are declared, so there is nothing to add to the registry.
   */
  public static void registerAllExtensions(
      com.google.protobuf.ExtensionRegistryLite registry) {
  }

  public static void registerAllExtensions(
      com.google.protobuf.ExtensionRegistry registry) {
    // ExtensionRegistry extends ExtensionRegistryLite, so the full registry is handled by the lite
    // overload.
    registerAllExtensions(
        (com.google.protobuf.ExtensionRegistryLite) registry);
  }
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_com_talritia_bus_core_message_Header_descriptor;
  static final 
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_com_talritia_bus_core_message_Header_fieldAccessorTable;

  public static com.google.protobuf.Descriptors.FileDescriptor
      getDescriptor() {
    return descriptor;
  }
  private static  com.google.protobuf.Descriptors.FileDescriptor
      descriptor;
  static {
    String[] descriptorData = {
      "\n\033protos/netcore/header.proto\022\035com.talri" +
      "tia.bus.core.message\"\251\001\n\006Header\022\r\n\005srcId" +
      "\030\001 \001(\005\022\r\n\005dstId\030\002 \001(\005\022\016\n\006serial\030\003 \001(\005\022\020\n" +
      "\010errorMsg\030\004 \001(\010\022\020\n\010typeFlag\030\005 \001(\005\022\022\n\ntal" +
      "ritiaId\030\006 \001(\003\022\021\n\tsessionId\030\007 \001(\005\022\020\n\010clie" +
      "ntIp\030\010 \001(\005\022\024\n\014customHeader\030\t \001(\014BA\n3com." +
      "talritia.bus.core.net.protocol.message.p" +
      "rotobufB\010HeaderPBP\001b\006proto3"
    };
    // The empty array means the file imports no other proto files.
    descriptor = com.google.protobuf.Descriptors.FileDescriptor
      .internalBuildGeneratedFileFrom(descriptorData,
        new com.google.protobuf.Descriptors.FileDescriptor[] {
        });
    internal_static_com_talritia_bus_core_message_Header_descriptor =
      getDescriptor().getMessageTypes().get(0);
    // Protobuf uses these camel-case names to find the getter and setter methods by reflection, so
    // each name must match a field of the message in the same order.
    internal_static_com_talritia_bus_core_message_Header_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_com_talritia_bus_core_message_Header_descriptor,
        new String[] { "SrcId", "DstId", "Serial", "ErrorMsg", "TypeFlag", "TalritiaId", "SessionId", "ClientIp", "CustomHeader", });
  }

  // @@protoc_insertion_point(outer_class_scope)
}
