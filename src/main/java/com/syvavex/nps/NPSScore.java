/*
 * Holds one data row of an NPS CSV file, built from its comma-split tokens. The constructor reads
 * two layouts told apart by field count. Exactly 13 fields means no store location column; any
 * other count is read with the location in the third column. The score is parsed to a float, and
 * every other field is kept as the raw string. Only getters follow, so a row's values are fixed
 * once constructed.
 */
package com.syvavex.nps;

public class NPSScore {

    private String _startDate;
    private String _endDate;
    private String _storeLocation;
    private String _storeDescription; // not parsing this right now

    /**
     * The only numeric field; the adapter uses it for the displayed value and its colour band.
     */
    private float _NPS;
    /**
     * These counts and percentages stay as text and are not validated.
     */
    private String _avgRecommendedScore;
    private String _medianRecommendScore;
    private String _countPromoter;
    private String _countPassive;
    private String _countDetractor;
    private String _pctPromoter;
    private String _pctPassive;
    private String _pctDetractor;
    private String _countResponse;
    private String _scoreType;

    /**
     * Exactly 13 tokens selects the layout without a location; any other count uses the 14-column
     * indices. So 12 tokens take the else branch and throw at tokens[12], which LoadFile catches
     * and skips, while extra tokens past index 13 are ignored. String.split drops trailing empty
     * fields, so a line ending in blank columns yields fewer tokens.
     */
    protected NPSScore(String[] tokens) {
        if (tokens.length == 13) {
            // format is StartDate,EndDate,NPS,Avg Recommended Score,Median Recommend Score,Count Promoter,
            // Count Passive,Count Detractor,% Promoter,% Passive,% Detractor,Count Response,Score Type
            this._startDate = tokens[0];
            this._endDate = tokens[1];
            try {
                // An unparseable score becomes 0, which shows in the red band, instead of
                // rejecting the line.
                this._NPS = Float.parseFloat(tokens[2]);
            } catch (Throwable t) {
                this._NPS = 0f;
            }
            this._avgRecommendedScore = tokens[3];
            this._medianRecommendScore = tokens[4];
            this._countPromoter = tokens[5];
            this._countPassive = tokens[6];
            this._countDetractor = tokens[7];
            this._pctPromoter = tokens[8];
            this._pctPassive = tokens[9];
            this._pctDetractor = tokens[10];
            this._countResponse = tokens[11];
            this._scoreType = tokens[12];
        } else {
            // format is StartDate,EndDate,StoreLocation,NPS,Avg Recommended Score,Median Recommend Score,
            // Count Promoter,Count Passive,Count Detractor,% Promoter,% Passive,% Detractor,Count Response,Score Type
            this._startDate = tokens[0];
            this._endDate = tokens[1];
            // Store number that the adapter matches against store locations; "98" is labelled as
            // the online store.
            this._storeLocation = tokens[2];
            try {
                this._NPS = Float.parseFloat(tokens[3]);
            } catch (Throwable t) {
                this._NPS = 0f;
            }
            this._avgRecommendedScore = tokens[4];
            this._medianRecommendScore = tokens[5];
            this._countPromoter = tokens[6];
            this._countPassive = tokens[7];
            this._countDetractor = tokens[8];
            this._pctPromoter = tokens[9];
            this._pctPassive = tokens[10];
            this._pctDetractor = tokens[11];
            this._countResponse = tokens[12];
            this._scoreType = tokens[13];
        }
    }

    public String getStartDate() {
        return (this._startDate);
    }                /*-- getStartDate ------------------------------------------*/

    public String getEndDate() {
        return (this._endDate);
    }                  /*-- getEndDate --------------------------------------------*/

    /**
     * Null for rows read from the 13-field layout.
     */
    public String getStoreLocation() {
        return (this._storeLocation);
    }              /*-- getStoreLocation --------------------------------------*/

    public String getStoreDescription() {
        return (this._storeDescription);
    }           /*-- getStoreDescription -----------------------------------*/

    /**
     * Returns 0 when the score column could not be parsed.
     */
    public float getNPS() {
        return (this._NPS);
    }                         /*-- getNPS ------------------------------------------------*/

    public String getAvgRecommendScore() {
        return (this._avgRecommendedScore);
    }         /*-- getAvgRecommendScore ----------------------------------*/

    public String getMedianRecommendScore() {
        return (this._medianRecommendScore);
    }    /*-- getMedianRecommendScore -------------------------------*/

    public String getCountPromoter() {
        return (this._countPromoter);
    }                   /*-- getCountPromoter --------------------------------------*/

    public String getCountPassive() {
        return (this._countPassive);
    }                    /*-- getCountPassive ---------------------------------------*/

    public String getCountDetractor() {
        return (this._countDetractor);
    }                /*-- getCountDetractor -------------------------------------*/

    public String getPctPromoter() {
        return (this._pctPromoter);
    }                     /*-- getPctPromoter ----------------------------------------*/

    public String getPctPassive() {
        return (this._pctPassive);
    }                      /*-- getPctPassive -----------------------------------------*/

    public String getPctDetractor() {
        return (this._pctDetractor);
    }               /*-- getPctDetractor ---------------------------------------*/

    /**
     * Returned as the raw text from the file; the adapter shows it unchanged.
     */
    public String getCountResponse() {
        return (this._countResponse);
    }                 /*-- getCountResponse --------------------------------------*/

    public String getScoreType() {
        return (this._scoreType);
    }                       /*-- getScoreType ------------------------------------------*/
}
