package com.cyvitec.Sazan.db_provider;

/**
 * Names of the tables of the Sazan database. A class that implements this interface uses them
 * as plain names, e.g. browsers.name() gives "browsers".
 */
public interface SazanDBDataName
{
    enum DataName
    {
        browsers,
        plugins,
        paths,
        columns,
        usage_data,
        providers,
        paths2provider,
        categories,
        categories_en,
        browser_data,
        browser_time,
        web_user_intersts,
        eysenck_questionnaire_log,
        eysenck_questionnaire,
        scales,
        eysenck_test_results,
        mbti_test_results,
        query_to_scale,
    }

    DataName browsers = DataName.browsers;
    DataName plugins = DataName.plugins;
    DataName paths = DataName.paths;
    DataName columns = DataName.columns;
    DataName usage_data = DataName.usage_data;
    DataName providers = DataName.providers;
    DataName paths2provider = DataName.paths2provider;
    DataName categories = DataName.categories;
    DataName categories_en = DataName.categories_en;
    DataName browser_data = DataName.browser_data;
    DataName browser_time = DataName.browser_time;
    DataName web_user_intersts = DataName.web_user_intersts;
    DataName eysenck_questionnaire_log = DataName.eysenck_questionnaire_log;
    DataName eysenck_questionnaire = DataName.eysenck_questionnaire;
    DataName scales = DataName.scales;
    DataName eysenck_test_results = DataName.eysenck_test_results;
    DataName mbti_test_results = DataName.mbti_test_results;
    DataName query_to_scale = DataName.query_to_scale;
}
