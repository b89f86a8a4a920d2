package no.syromex.core;

import java.util.ArrayList;
import java.util.List;

/**
 * Definition of the information to read for each feature type
 *
 */
public class FeatureRequest{

  public long id, typeId = 0;
  public short version = 0;
  public String whereClause;
  public String sortClause;
  /**
   * Starts as an empty list, never null. whereClause and sortClause start null, and typeId, limit
   * and offset start at 0.
   */
  public List<Integer> attributeTypes = new ArrayList<>();
  public long limit = 0, offset = 0;
}
