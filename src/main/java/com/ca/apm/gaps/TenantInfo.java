/*
 * Holds a tenant's agent manager URL, public API token and cohort id, plus the tenant id extracted
 * from that token. Supplying the token through the constructor or the setter parses it at once and
 * throws on a malformed token. getTenantId instead parses lazily and falls back to a placeholder
 * when parsing fails.
 */
package com.ca.apm.gaps;

import com.google.gson.Gson;

import java.util.Base64;

public class TenantInfo {

  private String agentManagerUrl;
  private String publicApiToken;

  private String tenantId;

  private String cohortId;
  
  public TenantInfo() {
    super();
  }

  public TenantInfo(String agentManagerUrl, String token) throws Exception {
    super();
    
    this.agentManagerUrl = agentManagerUrl;
    
    this.publicApiToken = token;
    this.tenantId = findTenantId(token);
    
  }

  
  public String getAgentManagerUrl() {
    return agentManagerUrl;
  }
  public void setAgentManagerUrl(String agentManagerUrl) {
    this.agentManagerUrl = agentManagerUrl;
  }
  public String getPublicApiToken() {
    return publicApiToken;
  }
  
  /**
   * The token is stored before parsing, so if parsing fails the new token is kept while the
   * previous tenant id remains.
   */
  public void setPublicApiToken(String token) throws Exception {
    this.publicApiToken = token;
    this.tenantId = findTenantId(token);
  }
  
  /** Tenant id read from the token, or "N/A" if it cannot be read. */
  public String getTenantId() {
    if(this.tenantId != null)
      return this.tenantId;
    try {
      this.tenantId = findTenantId(this.publicApiToken);
    }
    catch(Exception ex) {
      this.tenantId = "N/A";
    }
    
    return this.tenantId;
  }
  
  public String getCohortId() {
    return cohortId;
  }

  public void setCohortId(String cohortId) {
    this.cohortId = cohortId;
  }
  
  @Override
  public String toString() {
    // Leaves out the token and the cohort id.
    return "TenantInfo [agentManagerUrl=" + agentManagerUrl + ", tenantId=" + tenantId + "]";
  }
  
  
  /**
   * Gson fills tid from the decoded JSON by field name.
   */
  private class Bag {
    
    int tid;
    
    public Bag(int tid) {
      super();
      this.tid = tid;
    }
    
    public int getTid() {
      return tid;
    }
  }

  /** Decodes the second dot-separated part of the token as JSON and reads its "tid" field. */
  private static String findTenantId(String token) throws Exception {
    String [] tokens = token.split("\\.");
    if(tokens.length < 2)
      throw new Exception("Invalid Public API token format.");
      
    // Mapping '+' and '/' to their URL-safe counterparts lets tokens in either Base64 alphabet
    // decode with the URL decoder.
    String json = new String(Base64.getUrlDecoder().decode(tokens[1].replace('+', '-').replace('/', '_')));
    
    Bag t =  (new Gson()).fromJson(json, Bag.class);
    return Integer.toString(t.getTid());
  }
  
}
