package ro.dalvetec.textsearch;

/**
 * Various constants used for storing Lucene field names and sizes.
 */
public interface FieldConstants {
 
  /**
   * Name for the URI field.
   */
  String URI_FIELD = "__uri__";
  /**
   * Name for the URI field, but lower case.
   */
  String UNCORRECTED_LOWER_CASE_URI_FIELD = "__lc_uri__";
  /**
   * Name for the file name field.
   */
  String FILE_NAME_FIELD = "__file_name__";
  /**
   * Name for the file name field in lower case.
   */
  String UNCORRECTED_LOWER_CASE_FILE_NAME_FIELD = "__lc_file_name__";
  /**
   * Name for the modified field.
   */
  String MODIFIED_FIELD = "__modified__";
  /**
   * Name for the modified point field. For doing range queries.
   */
  String MODIFIED_POINT = "__modified_point__";
  /**
   * Name for the raw text field.
   */
  String RAW_TEXT_FIELD = "__text__";
  /**
   * Name for the raw completion terms field.
   */
  String RAW_COMPLETION_TERMS_FIELD = "__completion_terms__";
  /**
   * Name for the raw description field.
   */
  String RAW_DESCRIPTION_FIELD = "__desc__";
  
  /**
   * The maximum length of the description field.
   */
  int DESCRIPTION_FIELD_LENGTH = 256;
  
  /**
   * The maximum length of the title field.
   */
  int TITLE_FIELD_LENGTH = 128;
  /**
   * The XML title.
   */
  String XML_TITLE_FIELD = "__xml_title__";
  /**
   * The raw XML processing instruction.
   */
  String XML_PROCESSING_INSTRUCTION_FIELD = "__xml_processing_instruction__";
  /**
   * The raw XML comment.
   */
  String XML_COMMENT_FIELD = "__xml_comment__";
  /**
   * Raw XML root local name.
   */
  String XML_ROOT_LOCAL_NAME_FIELD = "__xml_root__";
  
  /**
   * XML description field.
   */
  String XML_DESCRIPTION_FIELD = "__xml_description__";

  //
  // Tracked changes fields.
  //
  /**
   * The tracked changes review author field.
   */
  String REVIEW_AUTHOR_FIELD = "__review_author__";
  /**
   * The tracked changes review color.
   */
  String REVIEW_HIGHLIGHT_COLOR_FIELD = "__review_highlight_color__";
  /**
   * The tracked changes review timestamp.
   */
  String REVIEW_TIMESTAMP_FIELD = "__review_timestamp__";
  /**
   * The tracked changes review timestamp point.
   */
  String REVIEW_TIMESTAMP_POINT = "__review_timestamp_point__";
  /**
   * The tracked changes review content.
   */
  String REVIEW_CONTENT_FIELD = "__review_content__";
  /**
   * The tracked change review type field.
   */
  String REVIEW_TYPE_FIELD = "__review_type__";
  /**
   * Review type for delete 
   */
  String REVIEW_TYPE_DELETE = "delete";
  /**
   * Review type for insert 
   */
  String REVIEW_TYPE_INSERT = "insert";
  /**
   * Review type for comment 
   */
  String REVIEW_TYPE_COMMENT = "comment";
  /**
   * Review type for highlight 
   */
  String REVIEW_TYPE_HIGHLIGHT = "highlight";
  /**
   * The reviewed topic.
   */
  String REVIEWED_TOPIC_FIELD = "__reviewed_topic__";
  /**
   * Indicates an empty value.
   */
  String NULL = "<NULL>";

  /**
   * The tracked changes review description comment.
   */
  String REVIEW_DESCRIPTION_COMMENT_FIELD = "__review_description_comment__";
  /**
   * The tracked changes review description raw content.
   */
  String REVIEW_DESCRIPTION_CONTENT_FIELD = "__review_description_content__";
  /**
   * The tracked changes review relative position.
   */
  String REVIEW_RELATIVE_POSITION_FIELD = "__review_relative_position__";

  /**
   * The type of reusable component.
   */
  String REUSABLE_COMPONENT_TYPE_FIELD = "__reusable__";
  /**
   * The reusable component path.
   */
  String REUSABLE_COMPONENT_PATH_FIELD = "__reusable_path__";
  /**
   * The name of the reusable component.
   */
  String REUSABLE_COMPONENT_QNAME_FIELD = "__reusable_name__";
  /**
   * The class of the reusable component.
   */
  String REUSABLE_COMPONENT_CLASS_FIELD = "__reusable_class__";
  /**
   * The reuse description.
   */
  String REUSABLE_COMPONENT_DESCRIPTION_FIELD = "__reusable_description__";
  /**
   * The reusable topic object, if the processed resource is a topic which
   * could be included.
   */
  String REUSABLE_TOPIC_FIELD = "__reusable_topic__";
}
